package PrilaTix;

class PacketDecoder extends AsnValue {
	HeaderSection headerSection = new HeaderSection();
	BodySection bodySection = new BodySection();
	FooterSection footerSection = new FooterSection();
	TagSectionA tagSectionA = new TagSectionA();
	TagSectionB tagSectionB = new TagSectionB();
	TrailerSection trailerSection = new TrailerSection();
	private boolean tagSectionAChecked = false;
	private boolean tagSectionBChecked = false;

	public PacketDecoder() {
		super();
		tag = 0x30;
		tagSectionA.tagValue = 0xA0;
		tagSectionB.setPresent(false);
	}

	public PacketDecoder(DecoderConfig config) {
		super();
		footerSection = new FooterSection(config);
		tag = 0x30;
		tagSectionA.tagValue = 0xA0;
		tagSectionB.setPresent(false);
	}

	@Override
	public void encode(AsnWriter writer) throws AsnException {
		AsnWriter b = new AsnWriter();
		/* Write header section */
		headerSection.version = 1;
		headerSection.write(b);

		/* Write body section */
		bodySection.write(b);

		/* Write footer section */
		footerSection.write(b);

		/* Write tag section A (if present) */
		if (tagSectionA.isPresent()) {
			tagSectionA.write(0xA0);
			tagSectionA.write(b);
		}

		/* Write tag section B (if present) */
		if (tagSectionB.isPresent()) {
			tagSectionB.write(0xA1);
			tagSectionB.write(b);
		}

		/* Write trailer section */
		trailerSection.write(b);
		b.wrap(tag);
		writer.write(b.toByteArray());
	}

	@Override
	protected int parse(byte[] bytes, int position) {
		/* Parse header section */
		position = headerSection.parse(bytes, position);
		if (!headerSection.complete) {
			return position;
		}

		/* Parse body section */
		position = bodySection.parse(bytes, position);
		if (!bodySection.complete) {
			return position;
		}

		/* Parse footer section */
		position = footerSection.parse(bytes, position);
		if (!footerSection.complete) {
			return position;
		}

		/* Check for tag section A (optional) */
		if (!tagSectionAChecked) {
			if (position >= bytes.length) {
				return position;
			}

			checkTagSectionA(bytes, position);
		}

		if (tagSectionA.isPresent()) {
			position = tagSectionA.parse(bytes, position);
		}

		/* Check for tag section B (optional) */
		if (!tagSectionBChecked) {
			if (position >= bytes.length) {
				return position;
			}

			checkTagSectionB(bytes, position);
		}

		if (tagSectionB.isPresent()) {
			position = tagSectionB.parse(bytes, position);
		}

		/* Parse trailer section */
		position = trailerSection.parse(bytes, position);
		if (!trailerSection.complete) {
			return position;
		}

		return finishDecode(bytes, position);
	}

	/* Records whether the optional tag 0xA0 follows */
	private void checkTagSectionA(byte[] bytes, int position) {
		if (peekByte(bytes, position) == 0xA0) {
			tagSectionA.setPresent(true);
		} else {
			tagSectionA.setPresent(false);
		}

		tagSectionAChecked = true;
	}

	/* Records whether the optional tag 0xA1 follows */
	private void checkTagSectionB(byte[] bytes, int position) {
		if (peekByte(bytes, position) == 0xA1) {
			tagSectionB.setPresent(true);
		} else {
			tagSectionB.setPresent(false);
		}

		tagSectionBChecked = true;
	}
}
