/*
 * Holds one TCP socket to the host at PORT and exchanges UTF-8 text a line at a time. connect
 * replaces any earlier socket. Sending and connection changes lock the client but receive does
 * not, so one thread can block while reading as another writes.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;

/**
 * The TCP link to the push server: one JSON packet a line.
 */
public final class LongLinkClient {

	public static final int PORT = 5228;

	private final String host;
	private Socket socket;
	private BufferedReader reader;
	private Writer writer;

	public LongLinkClient(String host) {
		this.host = host;
	}

	/**
	 * Must run before send or receive, whose streams are null until then.
	 */
	final synchronized void connect() throws IOException {
		close();
		socket = new Socket(host, PORT);
		reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		writer = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
	}

	public final synchronized boolean isConnected() {
		return socket != null && !socket.isClosed();
	}

	final String getLocalAddress() {
		return socket.getLocalAddress().getHostAddress();
	}

	final synchronized void send(String line) throws IOException {
		// The newline ends the packet, so a line must not contain one itself; flush puts it on the
		// wire at once.
		writer.write(line + "\n");
		writer.flush();
	}

	final String receive() throws IOException {
		// Blocks until a full line arrives, and returns null once the server has closed the
		// stream.
		return reader.readLine();
	}

	final synchronized void close() {
		// The fields keep pointing at the closed socket, so isConnected then reports false.
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
}
