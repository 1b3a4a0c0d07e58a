/*
 * Covers three small calls: the network check and its error dialog, the frame start byte that
 * serialize writes, and a message sent while no session is open.
 */
package com.solmefen.watchware;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.solmefen.watchware.bluetooth.BTElement;
import com.solmefen.watchware.bluetooth.BluetoothAgent;
import com.solmefen.watchware.bluetooth.Protocol;
import com.solmefen.watchware.ui.activity.HomeActivity;
import com.solmefen.watchware.ui.activity.KreyosActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SmallCallsTest {

	@Test
	public void networkStateAndItsErrorDialog() throws Exception {
		HomeActivity home = Host.launch().get();
		assertTrue(KreyosActivity.isInternetConnected(home));
		// Robolectric starts with an active network; removing it is what turns the check false.
		shadowOf((ConnectivityManager) home.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertFalse(KreyosActivity.isInternetConnected(home));
		home.showNetworkError();
		assertEquals("Network Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void serializeStartsAFrameAndTellsAFailedWrite() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		assertTrue(new BTElement().serialize(out));
		// An empty element writes only the frame start byte 1.
		assertArrayEquals(new byte[] { 1 }, out.toByteArray());
		// A write that throws makes serialize report false instead of passing the IOException on.
		assertFalse(new BTElement().serialize(new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				throw new IOException("closed");
			}
		}));
	}

	@Test
	public void aRequestWithoutASessionIsDropped() throws Exception {
		HomeActivity home = Host.launch().get();
		// With nothing paired, notifying must neither throw nor open a connection.
		new Protocol(BluetoothAgent.getInstance(home, null), home).notifyMessage("MW", "Line", "Hi");
		assertFalse(BluetoothAgent.getInstance(home, null).isConnected());
	}
}
