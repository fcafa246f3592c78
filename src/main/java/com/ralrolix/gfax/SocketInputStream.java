/*
 * Buffered reader for the server's replies, with two framings: readLine for CRLF-ended command
 * replies and readMessage for pushed messages that end with the marker /msg>. Both pull single
 * bytes through BufferedInputStream's read.
 */
package com.ralrolix.gfax;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Queue;

public class SocketInputStream extends BufferedInputStream {

	// "/msg>" as byte values
	static Object[] endMarker = { (int) '/', (int) 'm', (int) 's', (int) 'g', (int) '>' };
	StringBuffer lineBuffer = new StringBuffer(128);

	public SocketInputStream(InputStream in) {
		super(in);
	}

	/*
	 * 读取内容，直到关闭符"/msg>"，包括该关闭符。
	 */
	public ByteArrayOutputStream readMessage() throws IOException {
		// Keeps the last five bytes in a queue and writes out only the bytes that fall out of it,
		// so the marker is never copied twice. For "ab/msg>", a and b are written as the queue
		// overflows, and the loop stops once the queue holds exactly the marker. The marker is
		// then appended, giving "ab/msg>". If the stream ends before the marker, EOFException is
		// thrown and what was read is lost.
		ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
		Queue<Integer> q = new LinkedList<Integer>();
		int c;
		do {
			c = read();
			if (c == -1)          // end of stream
				throw new EOFException();
			q.add(c);
			if (q.size() > endMarker.length) {
				int cc = q.poll();
				os.write(cc);
			}

		} while (!Arrays.equals(q.toArray(), endMarker));
        os.write("/msg>".getBytes());
		return os;
	}

      // Read a line
      public String readLine() throws IOException {
/*
 * 每次进来，都是要返回一行命令，所以这里是保存成员变量中用的 
 */
          lineBuffer.delete(0, lineBuffer.length());
          // CRs are dropped wherever they appear, and each byte becomes one char, so multi-byte
          // UTF-8 text is not decoded. End of stream returns null even if part of a line was read.
          int c;

          while(true)
          {
            c = read();
            if  (c == -1)          // end of stream
              return null;

            if  (c == '\r')          // skip CRs
              continue;

            if  (c == '\n')         // end of line, return line
              break;

            lineBuffer.append((char)c);
          }
          return lineBuffer.toString();
      }
  }
