/*
 * A packet with tag 31 whose body is a one-byte public-key algorithm, a one-byte hash algorithm,
 * and then the hash bytes. readBody and writeBody handle these fields in the same order, so a
 * written body parses back to the same values. Each getter calls ensureParsed before reading
 * fields.
 */
package PrilaTix;

class SignaturePacket extends PgpPacket {
	private int publicKeyAlgorithm;
	private int hashAlgorithm;
	private ByteTextBuffer hashBuffer = new ByteTextBuffer();

	public SignaturePacket() {
		super();
		initTag(31, false);
		publicKeyAlgorithm = 0;
		hashAlgorithm = 0;
	}

	public int getPublicKeyAlgorithm() {
		ensureParsed();
		return publicKeyAlgorithm;
	}

	public int getHashAlgorithm() {
		ensureParsed();
		return hashAlgorithm;
	}

	public byte[] getHash() {
		ensureParsed();
		return hashBuffer.getBytes();
	}

	public int getHashLength() {
		ensureParsed();
		return hashBuffer.getLength();
	}

	@Override
	protected void writeBody(ByteTextBuffer buffer) throws AsnException {
		writeNumber(buffer, publicKeyAlgorithm, 1);
		writeNumber(buffer, hashAlgorithm, 1);
		buffer.write(hashBuffer.getBytes(), hashBuffer.getLength());
	}

	@Override
	protected void readBody() throws AsnException {
		publicKeyAlgorithm = readNumber(1);
		hashAlgorithm = readNumber(1);
		hashBuffer.reset();
		readField(hashBuffer, -1);
	}

	@Override
	public String toString() {
		// super.toString() is called for its effect on the inherited output buffer; the lines
		// below are appended to it and the combined text is returned.
		super.toString();
		output.append("\r\n\t\t\tPublic-key Algorithm: ");
		output.append(PgpFormatter.getPublicKeyAlgorithmName(getPublicKeyAlgorithm()));
		output.append("\r\n\t\t\tHash Algorithm: ");
		output.append(PgpFormatter.getHashAlgorithmName(getHashAlgorithm()));
		output.append("\r\n\t\t\tHash: ");
		PgpFormatter.formatHash(getHash(), getHashLength(), output);
		return output.getText();
	}
}
