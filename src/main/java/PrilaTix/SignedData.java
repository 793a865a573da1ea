/*
 * Encodes and step-by-step parses an ASN.1 SignedData SEQUENCE (tag 0x30). Its parts come in this
 * order: version, digest algorithms, content info, optional certificates [0] (0xA0), optional CRLs
 * [1] (0xA1) and signer infos. parse returns its current position as soon as a section is
 * incomplete, or when the byte needed to decide on an optional section is not there yet. The
 * checked flags keep each presence decision once it has been made.
 */
package PrilaTix;

class SignedData extends AsnValue {
	VersionSection version = new VersionSection();
	AsnSection digestAlgorithms = new AsnSection();
	ContentInfoSection contentInfo = new ContentInfoSection();
	TaggedSection certificates = new TaggedSection();
	TaggedSection crls = new TaggedSection();
	AsnSection signerInfos = new AsnSection();
	private boolean certificatesChecked = false;
	private boolean crlsChecked = false;

	public SignedData() {
		super();
		tag = 0x30;
		certificates.tagValue = 0xA0;
		// CRLs start out absent, so encode leaves them out unless their presence is set.
		crls.setPresent(false);
	}

	public SignedData(DecoderConfig config) {
		super();
		// Replaces the default content info with one built from config.
		contentInfo = new ContentInfoSection(config);
		tag = 0x30;
		certificates.tagValue = 0xA0;
		crls.setPresent(false);
	}

	@Override
	public void encode(AsnWriter writer) throws AsnException {
		// Sections go into a separate writer first, so that b.wrap can put the 0x30 tag around all
		// of them before they reach the caller's writer.
		AsnWriter b = new AsnWriter();
		/* Write version */
		version.version = 1;
		// The version is set to 1 on every encode, whatever value was parsed.
		version.write(b);

		/* Write digest algorithms */
		digestAlgorithms.write(b);

		/* Write content info */
		contentInfo.write(b);

		/* Write certificates (if present) */
		if (certificates.isPresent()) {
			certificates.setTag(0xA0);
			certificates.write(b);
		}

		/* Write CRLs (if present) */
		if (crls.isPresent()) {
			crls.setTag(0xA1);
			crls.write(b);
		}

		/* Write signer infos */
		signerInfos.write(b);
		b.wrap(tag);
		writer.write(b.toByteArray());
	}

	@Override
	protected int parse(byte[] bytes, int position) {
		/* Parse version */
		position = version.parse(bytes, position);
		if (!version.complete) {
			return position;
		}

		/* Parse digest algorithms */
		position = digestAlgorithms.parse(bytes, position);
		if (!digestAlgorithms.complete) {
			return position;
		}

		/* Parse content info */
		position = contentInfo.parse(bytes, position);
		if (!contentInfo.complete) {
			return position;
		}

		/* Check for certificates (optional) */
		if (!certificatesChecked) {
			// With no byte left, the presence of certificates cannot be decided, so parsing stops
			// here and the flag stays unset for a later call.
			if (position >= bytes.length) {
				return position;
			}

			checkCertificates(bytes, position);
		}

		if (certificates.isPresent()) {
			position = certificates.parse(bytes, position);
		}

		/* Check for CRLs (optional) */
		if (!crlsChecked) {
			// The same holds for CRLs: without a next byte, the 0xA1 check is put off.
			if (position >= bytes.length) {
				return position;
			}

			checkCrls(bytes, position);
		}

		if (crls.isPresent()) {
			position = crls.parse(bytes, position);
		}

		/* Parse signer infos */
		position = signerInfos.parse(bytes, position);
		if (!signerInfos.complete) {
			return position;
		}

		return finishDecode(bytes, position);
	}

	/* Records whether the optional tag 0xA0 follows */
	private void checkCertificates(byte[] bytes, int position) {
		if (peekByte(bytes, position) == 0xA0) {
			certificates.setPresent(true);
		} else {
			certificates.setPresent(false);
		}

		certificatesChecked = true;
	}

	/* Records whether the optional tag 0xA1 follows */
	private void checkCrls(byte[] bytes, int position) {
		if (peekByte(bytes, position) == 0xA1) {
			crls.setPresent(true);
		} else {
			crls.setPresent(false);
		}

		crlsChecked = true;
	}
}
