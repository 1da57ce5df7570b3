/*
 * Callback that receives either a ready manager or a failure message meant for display.
 */
package com.landato.trinus.network;

public interface ConnectionConsumer {
	public void notConnected(String toastInfo);
    public void connected(ConnectionManager connection);
}
