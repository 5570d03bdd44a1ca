/*
 * Tails a configured folder of ".LGC" files and turns each non-empty line into a queue message
 * that starts with the line's parsed timestamp in epoch milliseconds. init reads the folder from
 * the application configuration and loads the saved position (file path and row count) from a
 * per-id ".prop" file. It then creates the queue and starts the worker thread. The worker picks
 * files in case-insensitive name order and skips rows already counted. After each queued line it
 * saves FILE and ROW, so a restart resumes there. Reading proceeds only while the application's
 * JMS datalink reports connected.
 */
package com.torbevex.neural.agent;

import com.torbevex.neural.Agent;
import com.torbevex.neural.Application;
import com.torbevex.neural.MyThread;
import com.torbevex.neural.logger.Logger;
import com.torbevex.neural.utils.BlockingQueue;
import com.torbevex.neural.utils.FileUtilities;
import com.torbevex.neural.utils.ThreadUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class MSFileReader extends Agent
{
	private String	m_sMSListeningId;
	private String	m_sSourceDir;
	private String	m_sStoreFileName;
	/**
	 * Holds FILE (full path of the file being read) and ROW (rows already consumed in it), written
	 * to m_sStoreFileName after every queued line.
	 */
	private Properties	m_oStoreProperties;
	private MSFileReaderProcess	m_oMSFileReaderProcess;
	
	/**
	 * Receives one string per queued line, "<epoch ms>;<line>"; null until init finds the folder
	 * setting.
	 */
	public BlockingQueue	m_oMessageQueue;
	
	private class MSFileReaderProcess extends MyThread
	{
		
		public MSFileReaderProcess(Agent Parent)
		{
			super("MSFileReaderProcess_" + m_sMSListeningId, Parent);
		}
		
		/**
		 * True only when the given path, compared ignoring case, equals the folder path joined to
		 * the greatest ".LGC" name in case-insensitive order. run uses it to tell whether the file
		 * just finished is the newest, in which case it reopens that file to wait for appended
		 * lines instead of moving on. A null path or folder, a missing folder, no matching files
		 * or any exception gives false.
		 */
		private boolean isLastSource(final String sLastFileRead)
		{
			boolean		bLastSource;
			File		oFileDir;
			List< String >	oFilesName;
			String		sFileName;
			
			bLastSource = false;
			try
			{
				if (sLastFileRead != null  &&  m_sSourceDir != null)
				{
					oFileDir = new File(m_sSourceDir);
					if (oFileDir.isDirectory())
					{
						FilenameFilter	oFilenameFilter =
										new FilenameFilter()
										{
											public boolean accept(File dir, String name)
											{
												// Accepts names whose last dot is not the first
												// character and whose suffix from that dot equals
												// ".LGC" ignoring case: "a.lgc" passes, while ".LGC"
												// alone and "a.LGC.bak" do not.
												if (name != null  &&  name.lastIndexOf('.') > 0)
												{
													int lastIndex = name.lastIndexOf('.');
													String str = name.substring(lastIndex);
													if (str.equalsIgnoreCase(".LGC"))
													{
														return true;
													}
												}
												return false;
											}
										};
						
						oFilesName = Arrays.asList(oFileDir.list(oFilenameFilter));
						if(oFilesName != null  &&  !oFilesName.isEmpty())
						{
							// File.list gives no set order, so sorting is what makes the last
							// element the greatest name.
							Collections.sort(oFilesName, String.CASE_INSENSITIVE_ORDER);
							sFileName = oFilesName.get(oFilesName.size() - 1);
							sFileName = m_sSourceDir + File.separator + sFileName;
							bLastSource = (sFileName.compareToIgnoreCase(sLastFileRead) == 0);
						}
					}
				}
			}
			catch (Exception e)
			{
				if (m_Logger != null)
					m_Logger.LogThrown(null, e);
			}
			return bLastSource;
		}
		
		/**
		 * Returns the full path to read, or null if none fits. With no previous file it takes the
		 * first sorted name; with bNext false, the previous file itself; with bNext true, the
		 * first file whose full path sorts after it ignoring case. Example with a.LGC and b.LGC
		 * present: previous a.LGC with bNext true gives b.LGC, and previous b.LGC with bNext true
		 * gives null.
		 */
		private String getSource(final String sLastFileRead, boolean bNext)
		{
			String		sFileToRead;
			File		oFileDir;
			List< String >	oFilesName;
			String		sFileName;
			String		sFullFileName;
			
			sFileToRead = null;
			try
			{
				if (m_sSourceDir != null)
				{
					oFileDir = new File(m_sSourceDir);
					if (oFileDir.isDirectory())
					{
						FilenameFilter	oFilenameFilter =
										new FilenameFilter()
										{
											public boolean accept(File dir, String name)
											{
												if (name != null  &&  name.lastIndexOf('.') > 0)
												{
													int lastIndex = name.lastIndexOf('.');
													String str = name.substring(lastIndex);
													if (str.equalsIgnoreCase(".LGC"))
													{
														return true;
													}
												}
												return false;
											}
										};
						
						oFilesName = Arrays.asList(oFileDir.list(oFilenameFilter));
						if(oFilesName != null  &&  !oFilesName.isEmpty())
						{
							// Staying on a previous file that no longer exists is impossible, so
							// the search switches to the next name after it.
							if(!bNext  &&  sLastFileRead != null)
							{
								File	oLastFileRead;

								oLastFileRead = new File(sLastFileRead);
								if(oLastFileRead == null  ||  !oLastFileRead.exists())
								{
									bNext = true;
								}
							}
							
							Collections.sort(oFilesName, String.CASE_INSENSITIVE_ORDER);
							for (Iterator<String> it = oFilesName.iterator(); it.hasNext();)
							{
								sFileName = it.next();
								// Full paths share the folder prefix, so comparing them orders
								// files the same way as comparing their names.
								sFullFileName = m_sSourceDir + File.separator + sFileName;
								if(sLastFileRead == null)
								{
									sFileToRead = sFullFileName;
									break;
								}
								else if(!bNext  &&  sFullFileName.compareToIgnoreCase(sLastFileRead) == 0)
								{
									sFileToRead = sFullFileName;
									break;
								}
								else if(bNext  &&  sFullFileName.compareToIgnoreCase(sLastFileRead) > 0)
								{
									sFileToRead = sFullFileName;
									break;
								}
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				if (m_Logger != null)
					m_Logger.LogThrown(null, e);
			}
			return sFileToRead;
		}

		public void run()
		{
			// Stays false until the first file opens, so the first choice after a start reopens
			// the saved file instead of skipping past it.
			boolean bNextFile = false;
			boolean bLastFile = false;
			int		iDelay = 0;
			long	lLastFileRow = 0;
			String	sLastFileRead = null;
			String	sFileRead = null;
			String	sLastFileRow = null;
			String	sInput = null;
			StringBuffer	sbOutput = null;
			Date	oInputDate = null;
			BufferedReader	oBufferedReader = null;
			
			setPriority(Thread.MAX_PRIORITY);
			startProcess();
			
			try
			{
				// A missing FILE starts at the first file; an unparsable ROW leaves the count at 0
				// after FILE has already been taken.
				sLastFileRead = m_oStoreProperties.getProperty("FILE");
				sLastFileRow = m_oStoreProperties.getProperty("ROW", "0");
				lLastFileRow = Long.parseLong(sLastFileRow);
			}
			catch(Exception e){}
			
			while (isEnable())
			{
				try
				{
					// A 5 s wait unless a line is read this pass, then 250 ms, so idle folders,
					// end of file, disconnection and errors are all polled slowly.
					iDelay = 5000;
					// While the datalink is down, no file is opened or read, so lines stay in
					// their file until it reconnects.
					if(m_Application.m_oJmsDatalink.isConnected())
					{
						if(oBufferedReader == null)
						{
							bLastFile = isLastSource(sLastFileRead);
							// Trace: after a.LGC is read to its end with b.LGC present,
							// isLastSource is false and bNextFile is true, so b.LGC opens. At the
							// end of b.LGC, being newest, it reopens with bNext false and skips
							// the rows already counted.
							sFileRead = getSource(sLastFileRead, !bLastFile && bNextFile);
							if(sFileRead != null)
							{
								oBufferedReader = new BufferedReader(new FileReader(sFileRead));
								// The row count restarts only when moving to a different file.
								// Reopening the same file keeps the count so the skip loop resumes
								// after the last line read.
								if(!sFileRead.equalsIgnoreCase(sLastFileRead))
								{
									sLastFileRead = sFileRead;
									lLastFileRow = 0;
								}
								// Skipping counts every line, empty or not, matching how both
								// branches below increment lLastFileRow.
								for(long i=0 ; i<lLastFileRow ; i++)
								{
									oBufferedReader.readLine();
								}
								bNextFile = true;
							}
						}
						if(oBufferedReader != null)
						{
							sInput = oBufferedReader.readLine();
							// End of file closes the reader, and the next pass chooses the file
							// again. An empty line is a row that is not queued.
							if(sInput != null  &&  !sInput.equals(""))
							{
								if (m_Logger != null)
									m_Logger.LogDebug(sInput);
								// Every non-empty line counts as a row, so the skip loop never
								// reads one again.
								lLastFileRow++;
								// The line must start with a date in this pattern, and parse
								// ignores text after it. A line that does not parse throws and is
								// logged by the outer catch, and the loop waits 5 s with the row
								// already counted in memory but FILE and ROW not rewritten.
								oInputDate = (new SimpleDateFormat("dd/MM/yyyy;HH:mm:ss")).parse(sInput);
								sbOutput = new StringBuffer();
								// Example: a line whose date parses to 1000 ms is queued as
								// "1000;" followed by the whole original line.
								sbOutput.append(oInputDate.getTime()).append(';').append(sInput);
								m_oMessageQueue.enQueue(sbOutput.toString());
								sbOutput = null;
								m_oStoreProperties.setProperty("FILE", sLastFileRead);
								m_oStoreProperties.setProperty("ROW", Long.toString(lLastFileRow));
								// Saving after each queued line lets a restart skip exactly the
								// rows counted up to that line.
								FileUtilities.saveFileProperties(m_oStoreProperties, m_sStoreFileName, "");
								iDelay = 250;
							}
							else if(sInput != null)
							{
								// Empty lines are counted but not saved here; the count reaches
								// the store with the next queued line.
								lLastFileRow++;
								iDelay = 250;
							}
							else
							{
								try
								{
									oBufferedReader.close();
								}
								catch (Exception ce){}
								// Null makes the next pass choose a file again through
								// isLastSource and getSource.
								oBufferedReader = null;
							}
						}
					}
				}
				catch (Exception e)
				{
					if (m_Logger != null)
						m_Logger.LogThrown(null, e);
				}
				finally
				{
					sleepTime(iDelay);
				}
			}
			// A file left open when the agent stops is closed.
			try
			{
				if(oBufferedReader != null)
					oBufferedReader.close();
			}
			catch (Exception ce){}
			sInput = null;
			sbOutput = null;
			stopProcess();
		}
	}

	/**
	 * Constructor
	 * @param oParent owning application
	 * @param oLogParent parent logger
	 * @param sMSListeningId configuration key of the watched folder
	 */
	public MSFileReader(Application oParent, Logger oLogParent, String sMSListeningId)
	{
		super("MSFileReader" + '_' + sMSListeningId, oParent, oLogParent);
		
		m_sMSListeningId = sMSListeningId;
		// Example: id "MS1" gives "<event log storing dir>/MS1.prop".
		m_sStoreFileName = oParent.m_sEventLogStoringDir + File.separator + sMSListeningId + ".prop";
		
		m_sSourceDir = null;
		m_oStoreProperties = null;
		
		m_oMessageQueue = null;
		m_oMSFileReaderProcess = null;
	}

	/**
	 * Initialization
	 */
	public void init() throws Exception
	{
		String	sParam;
		
		try
		{
			// Without an id there is no configuration key, so the thread is not started and the
			// agent is not set ready.
			if (m_sMSListeningId == null  ||  m_sMSListeningId.length() == 0)
			{
				if (m_Logger != null)
					m_Logger.LogError("Parameters section not found!");
				return;
			}
			
			sParam = m_Application.m_oConfiguration.getProperty(m_sMSListeningId);		
			if (sParam != null)
			{
				m_sSourceDir = sParam;

				// A missing store yields empty properties, so reading starts at the first file.
				m_oStoreProperties = FileUtilities.readFileProperties(m_sStoreFileName);
				if (m_oStoreProperties == null)
				{
					m_oStoreProperties = new Properties();
				}

				m_oMessageQueue = new BlockingQueue();
				
				// The properties and queue are set before the thread starts because run reads them
				// at once.
				m_oMSFileReaderProcess = new MSFileReaderProcess(this);
				ThreadUtilities.startDaemon(m_oMSFileReaderProcess);
				
				setReady(true);
				
				if (m_Logger != null)
					m_Logger.LogInfo(m_sMSListeningId + " Initialized on folder: " + sParam);
			}
			else
			{
				if (m_Logger != null)
					m_Logger.LogError("Parameters not found!");
			}
		}
		catch (Exception e)
		{
			throw e;
		}		
	}

	/**
	 * De-Initialization
	 */
	public void shutdown()
	{
		try
		{
			// Stops the worker before the queue and properties it uses are cleared.
			m_oMSFileReaderProcess.shutdown();
			m_oMSFileReaderProcess = null;
			
			m_oMessageQueue = null;

			m_oStoreProperties = null;
			m_sSourceDir = null;
			
			super.shutdown();
		}
		catch (Exception e)
		{
			if (m_Logger != null)
				m_Logger.LogThrown(null, e);
		}
	}
}
