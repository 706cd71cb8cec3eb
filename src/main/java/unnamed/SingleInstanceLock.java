/*
 * Uses an abstract local server socket as a single-process lock. Only one bind to a name can exist
 * at a time, so acquire fails with IOException while another holder keeps the socket. release
 * closes it.
 */
package unnamed;

import android.net.LocalServerSocket;

import java.io.IOException;

public final class SingleInstanceLock {
	
	private LocalServerSocket socket; 
	
	/**
	 * 尝试基于本地socket实现单进程机制, 成功锁定则返回true, 否则返回false
	 * 在程序退出时, 可以调用release方法释放socket
	 */
	public final boolean acquire(){
		// A holder that already owns the socket gets true again without rebinding.
		if (socket != null)
			return true;
		
		byte[] digest = Digest.digest("com.obretor.ServerSocket");
		String socketName;
		if (digest == null) {
			socketName = null;
		} else {
			//把摘要转换成十六进制字符串
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < digest.length; i++) {
				// Masking with 0xff maps negative bytes to 0 through 255, and the padding keeps
				// two digits each, so 0x0a gives "0a".
				String hex = Integer.toHexString(digest[i] & 0xff);
				while (hex.length() < 2)
					hex = "0" + hex;
				sb.append(hex);
			}
			socketName = sb.toString();
		}
		try{
			socket = new LocalServerSocket(socketName); 
			return true;
		} catch (IOException e){
			e.printStackTrace();
			return false;
		}
	}
	
	public final void release(){
		if (socket != null){
			try {
				socket.close();
			} catch (IOException e){
				e.printStackTrace();
			}
		}
		socket = null;
	}
}
