/*
 * Collects printed text in a buffer so script output can be read back as one string; reset starts
 * an empty buffer.
 */
package zenvirix.biz;

public class OutToString {

	StringBuffer sb;

	public OutToString() {
		this.sb = new StringBuffer();
	}

	public void print(Object o) {
		if (this.sb != null) {
			this.sb.append(o);
		}

	}

	public void println(Object o) {
		if (this.sb != null) {
			this.sb.append(o).append("\n");
		}
	}

	@Override
	public String toString() {
		return sb.toString();
	}

	public int length() {
		return sb.length();
	}

	public void reset() {
		this.sb = new StringBuffer();
	}

}
