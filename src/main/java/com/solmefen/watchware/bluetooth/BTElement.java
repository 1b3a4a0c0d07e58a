package com.solmefen.watchware.bluetooth;

import java.io.IOException;
import java.io.OutputStream;

public class BTElement {

	/**
	 * Escribe un byte de valor 1 al outputStream.
	 * 
	 * @return true si la escritura fue OK, falso en caso contrario.
	 */
	public boolean serialize(OutputStream out) {
		// Returns false when the write throws IOException; the stream is neither flushed nor
		// closed here.
		boolean serializeOK = false;
		try {
			out.write(1);
			serializeOK = true;
		} catch (IOException e) {

		}
		return serializeOK;
	}
}
