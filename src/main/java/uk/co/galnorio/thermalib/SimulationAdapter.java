package uk.co.galnorio.thermalib;

import android.content.Context;
import android.util.Log;

/** Class that enables devices to be simulated without needing actual hardware.
 */
class SimulationAdapter extends TransportAdapter {

	private boolean started = false;
	
	SimulationAdapter(Context context, String name, Delegate delegate) {
		// 128 matches the transport type of SimulatedDeviceImpl.
		super(context, ThermaLib.Transport.SIMULATED, name, delegate);
	}

	
	@Override
	void beginScan() {
		started = true;
		for(SimulatedDevice d : SimulatedDeviceImpl.getDevices()) {
			Log.d("SimulationAdapter", String.format("Device <%s> is %savailable", 
					d.getSerialNumber(), d.isAvailable() ? "" : "not "));
			if(d.isAvailable()) {
				addFoundDevice(d);
			}
		}
	}

	
	@Override
	protected boolean isScanning() {
		return started;
	}
	

	@Override
	boolean endScan() {
		// Only the first stop after a scan reports SUCCESS and returns true.
		if(started) {
			started = false;
			reportScanResult(ThermaLib.ScanResult.SUCCESS);				
			return true;
		}
		return false;
	}
	

	@Override
	Device createDevice(Context context, String identifier) {
		return SimulatedDeviceImpl.getOrCreateDevice(context, identifier);
	}


	@Override
	void requestAccess(String appKey) {
		// There's no real authorisation needed for the simulation service.
		getDelegate().onAccessRequestComplete(this, false, 
				"access does not need to be requested for this service", null);		
	}
	

	@Override
	boolean isServiceConnected() {
		return true;	// It's simulation so it will always be accessible
	}


	@Override
	boolean isAdapterEnabled() {
		return true;	// It's simulation so it will always be enabled
	}


	@Override
	void release() {
		// Do nothing
	}
	
}
