/*
 * Defines the control contract for a network server. The ask methods run on the controlling side,
 * while the do methods and getStatus are carried out by the server. Each enum pairs its constants
 * with fixed integer codes, and the ServerStatus code is the value that getStatus returns.
 */
package com.lanmeren.netservice;

import com.lanmeren.tcpcmd.Invocation;
import com.lanmeren.tcpcmd.InvokeType;

public interface INetService {

	public boolean sysStart();

	@Invocation(value = InvokeType.SYNC)
    public boolean askStop();

    public boolean askReload();
    
    public boolean askStatus();
	
	public ServerStatus doStart();
    
	@Invocation(value = InvokeType.SYNC)
    public void doStop();
    
    public void doReload();  
    
    public int getStatus();
    
    public static enum LicenseStatus {
        ENABLED(0), ERROR(1), EXPIRED(2);
        public final int status;
        
        private LicenseStatus(final int status) {
            this.status = status;
        }
        
    }
    
    public static enum ServerStatus {
        /**
         * The codes run from 0 to 3 in declaration order, so RUNNING is reported as 1.
         */
        STOP(0), RUNNING(1), PROCESSING(2), LICENSE_DI_ERROR(3);
        public final int status;
        
        private ServerStatus(final int status) {
            this.status = status;
        }
    }

}
