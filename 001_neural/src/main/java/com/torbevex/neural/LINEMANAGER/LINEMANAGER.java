package com.torbevex.neural.LINEMANAGER;

import com.torbevex.neural.Agent;
import com.torbevex.neural.Application;
import com.torbevex.neural.eventlog.RequestLogManager;
import com.torbevex.neural.logger.Logger;
import com.torbevex.neural.utils.TextUtilities;

import java.util.Vector;

public class LINEMANAGER extends Application {
    private final String settingsName = strings[6];
    private Vector agents = null;

    public LINEMANAGER() {
        super(strings[23], strings[13], strings[25]);
    }

    private Agent createAgent(String sLine) throws Exception {
        try {
            if (sLine.length() > 0) {
                String sParameters[] = TextUtilities.split(sLine, "");
                if (sParameters[0].equalsIgnoreCase(strings[7]) || sParameters[0].equalsIgnoreCase(strings[3])) {
                    UserAuthenticationAgent userAuthenticationAgent = new UserAuthenticationAgent(this, m_oLogger, sParameters);
                    userAuthenticationAgent.init();
                    return userAuthenticationAgent;
                }
                if (sParameters[0].equalsIgnoreCase(strings[19]) || sParameters[0].equalsIgnoreCase(strings[14])) {
                    IButtonAgent iButtonAgent = new IButtonAgent(this, m_oLogger, sParameters);
                    iButtonAgent.init();
                    return iButtonAgent;
                }
                if (m_oLogger != null)
                    m_oLogger.LogError(sParameters[0] + strings[4]);
                return null;
            }
            return null;
        } catch (Exception exception) {
            throw exception;
        }
    }

    private void startAgents() throws Exception {
        int mode = UserAuthenticationAgent.m_iMode;
        try {
            if (m_oLogger != null)
                m_oLogger.LogInfo(strings[24]);
            int nAgents = -1;
            agents = new Vector();
            // the unnumbered key is read first, then the numbered keys until one is missing
            while (true) {
                boolean bDone = false;
                String sKey;
                if (nAgents >= 0) {
                    sKey = strings[20] + nAgents;
                    if (mode != 0)
                        sKey = strings[2];
                } else {
                    sKey = strings[2];
                }
                while (true) {
                    String sValue = m_oConfiguration.getProperty(sKey, "");
                    if (sValue.length() > 0) {
                        Agent agent = createAgent(sValue);
                        if (agent != null)
                            agents.addElement(agent);
                        bDone = true;
                        nAgents++;
                    } else if (nAgents < 0) {
                        bDone = true;
                        nAgents++;
                    }
                    if (bDone)
                        break;
                    if (mode == 0) {
                        if (agents == null || agents.isEmpty()) {
                            if (m_oLogger != null)
                                m_oLogger.LogError(strings[16]);
                        }
                        return;
                    }
                }
            }
        } catch (Exception exception) {
            throw exception;
        }
    }

    public void init(String sPCBSlot, String sDevicesPath, String sQueuesPath, String sPCPath, String sVerbose) {
        int mode = UserAuthenticationAgent.m_iMode;
        try {
            super.init(sPCBSlot, sDevicesPath, sQueuesPath, sPCPath);
            if (sVerbose != null) {
                Logger.SetVerbose(sVerbose.equalsIgnoreCase(strings[17]));
            }
            if (!m_oConfiguration.getProperty(strings[10], "").equalsIgnoreCase("") || !m_oConfiguration.getProperty(strings[26], "").equalsIgnoreCase("")) {
                if (m_oLogger != null)
                    m_oLogger.LogError(strings[22]);
            }
            if (m_oJmsDatalink != null) {
                String sSource = m_oConfiguration.getProperty(strings[8], strings[1]);
                if (sSource.equalsIgnoreCase(strings[15])) {
                    if (m_oLogger != null)
                        m_oLogger.LogInfo(strings[18]);
                    m_oAccessControlRequestLogManager = new RequestLogManager(strings[11], strings[0], this, m_oLogger);
                    m_oAccessControlRequestLogManager.init();
                    if (mode != 0 && m_oLogger != null)
                        m_oLogger.LogInfo(strings[9]);
                } else if (m_oLogger != null)
                    m_oLogger.LogInfo(strings[9]);
            }
            startAgents();
        } catch (Exception exception) {
            if (m_oLogger != null)
                m_oLogger.LogThrown(strings[12], exception);
        }
    }

    @Override
    public void shutdown() {
        int mode = UserAuthenticationAgent.m_iMode;
        try {
            if (agents != null) {
                int i = 0;
                do {
                    if (i >= agents.size())
                        break;
                    Object agent = agents.elementAt(i);
                    if (mode != 0)
                        return;
                    if (agent instanceof UserAuthenticationAgent)
                        ((UserAuthenticationAgent) agent).shutdown();
                    else if (agent instanceof IButtonAgent)
                        ((IButtonAgent) agent).shutdown();
                    i++;
                } while (mode == 0);
                agents.removeAllElements();
            }
            super.shutdown();
        } catch (Exception exception) {
            if (m_oLogger != null)
                m_oLogger.LogThrown(strings[21], exception);
        }
    }

    public boolean sendEvent(String sEventBody) {
        boolean result = false;
        int mode = UserAuthenticationAgent.m_iMode;
        try {
            if (sEventBody.endsWith(""))
                sEventBody = sEventBody.substring(0, sEventBody.length() - 1);
            if (m_oLogger != null)
                m_oLogger.LogDebug(strings[5] + sEventBody);
            if (agents != null) {
                int i = 0;
                do {
                    if (i >= agents.size())
                        break;
                    Object agent = agents.elementAt(i);
                    boolean isUserAuthenticationAgent = agent instanceof UserAuthenticationAgent;
                    if (mode != 0)
                        return isUserAuthenticationAgent;
                    if (isUserAuthenticationAgent)
                        ((UserAuthenticationAgent) agent).logEvent(sEventBody);
                    else if (agent instanceof IButtonAgent)
                        ((IButtonAgent) agent).logEvent(sEventBody);
                    i++;
                } while (mode == 0);
            }
        } catch (Exception exception) {
            if (m_oLogger != null)
                m_oLogger.LogThrown(null, exception);
        }
        return result;
    }

    public boolean getAuthenticationStatus() {
        boolean result = false;
        int mode = UserAuthenticationAgent.m_iMode;
        try {
            if (agents != null) {
                int i = 0;
                do {
                    if (i >= agents.size())
                        break;
                    Object agent = agents.elementAt(i);
                    boolean isUserAuthenticationAgent = agent instanceof UserAuthenticationAgent;
                    if (mode != 0)
                        return isUserAuthenticationAgent;
                    if (isUserAuthenticationAgent) {
                        if (((UserAuthenticationAgent) agent).getAuthenticationStatus())
                            result = true;
                    } else if (agent instanceof IButtonAgent && ((IButtonAgent) agent).getAuthenticationStatus())
                        result = true;
                    i++;
                } while (mode == 0);
            }
        } catch (Exception exception) {
        }
        return result;
    }

    private static final String strings[];

    // decodes the packed string table; each chunk after the first is preceded by its length
    static {
        String decoded[] = new String[27];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0002';
        int index = -1;
        boolean lastPart = false;
        while (true) {
            index++;
            char chars[] = packed.substring(index, index + chunkLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 0x42;
                        break;
                    case 1:
                        key = 0x3c;
                        break;
                    case 2:
                        key = 0x3c;
                        break;
                    case 3:
                        key = 0x43;
                        break;
                    case 4:
                        key = 0x69;
                        break;
                    case 5:
                        key = 0x0c;
                        break;
                    default:
                        key = 0x48;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[count++] = new String(chars).intern();
            index += chunkLength;
            if (index < packedLength) {
                chunkLength = packed.charAt(index);
                continue;
            }
            if (lastPart)
                break;
            lastPart = true;
            packed = "";
            packedLength = "".length();
            chunkLength = '\u0010';
            index = -1;
        }
        strings = decoded;
    }

}
