/*
 * Holds one connection to the push server on its own thread. run picks a host from the account's
 * domain and logs in with a helo token, a gcm token or the password. It reports a newly issued
 * token as RECEIVE_TOKEN, and reports a refused helo token as RECEIVE_REMOVETOKEN. With no
 * pushMessage it then stays connected, broadcasting each message as RECEIVE_SERVICE until stopped
 * or the stream fails, and finally broadcasts RECEIVE_SERVICE_DISCONNECT. With a pushMessage it
 * sends that one message, broadcasts the server's answer as RECEIVE_NOTI and quits. Other threads
 * may call checkConnected, closeSocket and setStopped while run works.
 */
package com.ralrolix.gfax;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.ralrolix.gfax.utils.HttpHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Locale;

public class FaxSocketThread extends Thread {
	/**
	 * Every command line ends with a carriage return and a line feed.
	 */
	static final byte[] CRLF = new byte[] { '\r', '\n' };
	private Context context;
	
	  private Socket socket = null;
      private SocketInputStream reader = null;
      private OutputStream output = null;
      /**
       * The receive loop checks this only between messages, so a stop takes effect once the
       * pending readMessage returns or fails.
       */
      public volatile boolean stopped = false;
      private String pushMessage = null;
	  private String account = null;
	  private String helloToken = null;
      private String password = null;
      private String messageId = null;
      private String gcmToken = null;
	  /* is google repush token valid */
	  private String gcmRegistered = "";

	public FaxSocketThread(Context context, String account, String helloToken, String password, String gcmToken, String gcmRegistered, String pushMessage, String messageId) {
		this.context = context;
		// Lowercasing with a fixed locale makes the domain test in run ignore case and not depend
		// on the device language.
		this.account = account.toLowerCase(Locale.US);
		this.helloToken = helloToken;
		this.password = password;
		this.gcmToken = gcmToken;
		this.gcmRegistered = gcmRegistered;
		this.pushMessage = pushMessage;
		this.messageId = messageId;
	}

	private void sendCommand(String msg) {
        writeLine(msg, true);
	}

	/**
	 * Text is encoded with the platform default charset. A write error closes the whole
	 * connection, which is how checkConnected detects a dead link.
	 */
	private void writeLine(String msg, boolean flush) {
        if (output != null) {
            try {
                output.write(msg.getBytes());
                output.write(CRLF);
                if (flush) output.flush();
            } catch (IOException ioe) {
                Log.e("FaxSocket", ioe.getMessage(), ioe);
                closeSocket();
            }
        }
	}
	
	/**
	 * Returns null when there is no reader, at end of stream or on a read error, and run treats
	 * null as no answer.
	 */
	private String readResponse() {
        String msg = null;
        if (reader != null) {
            try {
                msg = reader.readLine();
            } catch (IOException ioe) {
            }
        }
        return msg;
	}

	public void setStopped (boolean v) {
		stopped = v;
	}

/*
	* 发送Idle命令，服务器不做处理，不回消息。
	* 如果socket仍打开但已不再连接，返回false。
	 */
	public boolean checkConnected() {
        // no response from server, maybe necessary
        sendCommand("IDLE");
        
		/*
		 * 因为TCP的半链接问题。
		 * 当TCP的半链接出现后，发送命令会因为连接不可写，抛出IOException异常。
		 * 在发送失败后，会closeSocket();所以这个地方只要判断socket本身的状态即可。
		 */
        Socket s = socket;
        return s!=null && !s.isClosed() && !s.isInputShutdown() && !s.isOutputShutdown() && s.isConnected();
	}

    /**
     * Each step skips fields that are already null, so a second call does nothing for them.
     */
    public void closeSocket() {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException ioe) { }
            reader = null;
        }
        if (output != null) {
            try {
                output.close();
            } catch (IOException ioe) { }
            output = null;
        }
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ioe) { }
        }
        socket = null;
    }

	@Override
	public void run() {
		String cmd = null;
		String host = "203.0.113.30";

        try
        {
			int authType = 0;
			if (account.endsWith("alpha.example"))
				host = "203.0.113.10";
			else if (account.endsWith("beta.example"))
				host = "203.0.113.20";

			// Connects to port 1100 on the chosen host. A connect failure goes to the IOException
			// handler, and the finally block still runs.
			socket = new Socket(HttpHelper.withHost(host), 1100);
			output = socket.getOutputStream();
			reader = new SocketInputStream(socket.getInputStream());

			if (gcmToken != null) {
				// A token already accepted earlier (gvalid "true", stored by MainReceiver from
				// RECEIVE_TOKEN) is sent with helo. Otherwise the gcm token is registered through
				// a full AUTH with the password.
				if (gcmRegistered.equals("true")) {
					authType = 0; // use pre-registered token
					sendCommand("helo " + account + "|" + gcmToken);
				} else {
					authType = 1; // use gcm auth
					sendCommand("AUTH " + account + "|" + password + '|' + "gcm" + '|' + gcmToken);
				}
			} else if (helloToken != null) {
				authType = 0;
				sendCommand("helo " + account + "|" + helloToken);
			} else {
				// With no token at all, this is a plain password login that gives "android" as
				// both the client type and the token.
				authType = 2;
				sendCommand("AUTH " + account + "|" + password + '|' + "android" + '|' + "android");
			}

			// If there is no reply, the thread ends without broadcasting any token.
			cmd = readResponse();
			if (cmd == null) {
				Log.d("FaxSocket", "can not read reponse from server, quit");
				return;
			}

			// For AUTH logins only a 250 reply counts as success; any other reply ends the thread.
			if (authType != 0) {
				if (cmd.startsWith("250")) {
					// the token is enclosed in '<' and '>'
					String token =	cmd.substring(cmd.indexOf("<")+1, cmd.indexOf(">"));
					// For a reply such as "250 ok <ab12>" the token is ab12. A gcm login
					// broadcasts gvalid "true" instead of the token, so the next connection can
					// log in with helo and the gcm token.
					Intent intent = new Intent("com.ralrolix.gfax.RECEIVE_TOKEN");
					intent.setPackage(context.getPackageName());
					intent.putExtra("uid", account);
					if (authType == 1) {
						intent.putExtra("gtoken", gcmToken);
						intent.putExtra("gvalid", "true");
					} else {
						intent.putExtra("token", token);
					}
					context.sendBroadcast(intent);
				} else {
					return;
				}
			} else if (!cmd.startsWith("250")) {
				// A helo token that the server refuses is dropped: MainReceiver removes gtoken,
				// gvalid and token from the stored preferences.
				Intent intent = new Intent("com.ralrolix.gfax.RECEIVE_REMOVETOKEN");
				context.sendBroadcast(intent);
				return;
			}

			if (pushMessage == null) {
				sendCommand("IDLE");
				// TCP keep-alive lets the system notice a dead peer while the loop waits without
				// traffic.
				socket.setKeepAlive(true);
				while(!stopped){
					// Blocks until a whole message ending in /msg> arrives. A closed stream raises
					// EOFException, which leaves the loop through the IOException handler.
					cmd = reader.readMessage().toString("utf-8");
					// Drops the first four characters and surrounding whitespace, while the /msg>
					// marker appended by readMessage stays in the text: "MSG hello/msg>" becomes
					// "hello/msg>".
					cmd = cmd.substring(4);
					cmd = cmd.trim();
// send broadcast msg to FaxService instance.
					Intent intent = new Intent("com.ralrolix.gfax.RECEIVE_SERVICE");
					intent.putExtra("msg", cmd);
					context.sendBroadcast(intent);
				}
			} else {
				// The first reply is read but not used.
				sendCommand("PUSH");
				cmd = readResponse();
				// Not flushed here; the terminator command below flushes the body and the
				// terminator together.
				writeLine(pushMessage, false);
				// Together with writeLine's own CRLF, this sends an empty line, a line holding a
				// single dot and another empty line.
				sendCommand("\r\n.\r\n");
				cmd = readResponse();
				// Example: messageId 7 and reply "250 ok" give {"msgid":"7","result":"250 ok"},
				// which MainReceiver passes to the page as onSendMessage.
				cmd = "{\"msgid\":\"" + messageId + "\",\"result\":\"" + cmd + "\"}";
				Intent intent = new Intent("com.ralrolix.gfax.RECEIVE_NOTI");
				intent.putExtra("msg", cmd);
				context.sendBroadcast(intent);
			}

			sendCommand("QUIT");
        }catch(UnknownHostException e){
        	e.printStackTrace();
        	return;
          }catch(IOException e){
        	e.printStackTrace();
        	return;
          }finally{
        	  // Runs on every exit path, including the early returns after login. Only the
        	  // receiving mode reports a disconnect, and FaxServiceReceiver answers that by
        	  // reconnecting.
        	  closeSocket();
			if (pushMessage == null) {
				  Intent intent = new Intent("com.ralrolix.gfax.RECEIVE_SERVICE_DISCONNECT");
				  context.sendBroadcast(intent);
			}
          }
	}
}
