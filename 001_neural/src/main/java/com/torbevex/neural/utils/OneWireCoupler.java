package com.torbevex.neural.utils;

import com.dalsemi.onewire.adapter.DSPortAdapter;
import com.dalsemi.onewire.container.OneWireContainer1F;

public class OneWireCoupler {

    private OneWireContainer1F ds2409 = new OneWireContainer1F() ;
    private byte[] status ;

    public OneWireCoupler() {
    }

    public boolean init(DSPortAdapter adapter,String serialNumber) {
        boolean done = false ;
        try {
            ds2409.setupContainer(adapter, serialNumber);
            ds2409.setSpeedCheck(false);
            status = ds2409.readDevice();
            ds2409.setLatchState(0, false, false, status);
            ds2409.setLatchState(1, false, false, status);
            done = true ;
        }
        catch(Exception e) {
        }
        return done ;
    }

    public int getNumberLines() {
        return 2 ;
    }

    /**
     * Opens the other line and writes that change before closing the chosen one, so both lines are
     * never closed together. Any x other than 0 or 1 leaves both lines open. status is read back
     * afterwards for later calls.
     */
    public boolean selectLine(int x) {
        boolean done = false ;
        try {
            if(x==0) {
				ds2409.setLatchState(1, false, false, status);
                ds2409.writeDevice(status);
                ds2409.setLatchState(0, true, false, status);
            }
            else if(x==1) {
				ds2409.setLatchState(0, false, false, status);
                ds2409.writeDevice(status);
                ds2409.setLatchState(1, true, false, status);
            }
            else {
                ds2409.setLatchState(0, false, false, status);
				ds2409.writeDevice(status);
                ds2409.setLatchState(1, false, false, status);
		    }
			ds2409.writeDevice(status);
            status = ds2409.readDevice();
            done = true ;
        }
        catch(Exception e) {
        }
        return done ;
    }
    
    public boolean setLine(int x,boolean close) {
        boolean done = false ;
        try {
            // Re-reads the device first, so only line x changes from its current state.
            status = ds2409.readDevice();
            ds2409.setLatchState(x, close, false, status);
            ds2409.writeDevice(status);
            done = true ;
        }
        catch(Exception e) {
        }
        return done ;
    }

}
