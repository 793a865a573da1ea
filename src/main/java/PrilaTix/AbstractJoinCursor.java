/*
 * Joins rows read from a subclass-supplied source with rows handed in by a parent cursor, then
 * filters, groups, orders and pages them, with an optional child cursor receiving each joined
 * batch. The open method creates the source, registers columns, opens the child at the next column
 * offset, and prepares either the expression lists (no join) or the join bookkeeping maps. In
 * no-join mode, fetch pulls source rows through fetchRows, collectJoinRows and the child. It then
 * filters them in applyFilters, adds leftover outer-join rows from collectAll, and finishes with
 * emitMatched and emitUnmatched. The list in rows, the remaining limit and pendingQueue are shared
 * across these calls; when pendingQueue is set, it replaces direct source reads. Callers must call
 * open before hasNextPage or fetch.
 */
package PrilaTix;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

public abstract class AbstractJoinCursor<C, T> implements RowCursor, RowSet {
	/**
	 * Shared value stored in the hash maps below, which serve as sets: only the presence of a key
	 * matters.
	 */
	private static Object placeholder = new Object();
	/**
	 * Sequence number given to each BasicRow read directly from the source; flushRow resets it to
	 * 0 when the source is rewound.
	 */
	private int rowCounter = 0;

	private T source = null;
	private FromClause table = null;
	private JoinType joinType;

	private C context;

	/**
	 * Hash codes of left rows that joined at least once. Rows are identified only by hashCode here
	 * and in the two fields below.
	 */
	private HashMap<Integer, Object> matchedHashes;
	/**
	 * Hash codes of source rows that joined at least once; collectUnmatchedRight emits only source
	 * rows whose hash is absent.
	 */
	private HashMap<Integer, Object> unmatchedHashes;
	/**
	 * Left rows with no join match so far, keyed by hash; recordHashes removes an entry once a
	 * later match is found.
	 */
	private RowMap unmatchedRows;

	/**
	 * Page cap checked by isFull, ignored once unbounded is set by grouping or aggregates in
	 * initJoinState.
	 */
	private int maxRows;
	private int pageSize;
	private boolean unbounded;
	private boolean fetchFirst;

	/**
	 * True when some aggregate needs finalizing, which sends emitMatched down its per-group
	 * finishing path.
	 */
	private boolean hasOuterFilter = false;
	/**
	 * Set when fetch's read loop stops early on the limit or a full page, so the next fetch skips
	 * its preload hasMore call.
	 */
	private boolean exhausted = false;

	/**
	 * Batch hint passed to adjustBatchSize and computeLimitFor; it is returned unchanged unless
	 * the source is a ResultCursor2 reporting isEmpty.
	 */
	private static int DEFAULT_BATCH = 10000;

	/**
	 * True from createSource returning a non-null source until the first read; while true,
	 * hasMoreSource is false and flushRow does not reopen the source.
	 */
	private boolean sourceEmpty;

	private TreeMap<RowKey, RowEntry> sortedRows;

	/**
	 * All request expressions; indexes below firstOffset are the select columns, and the rest hold
	 * conditions and group or distinct keys.
	 */
	private List<Expression> leftFilters;
	/**
	 * First having expression; rightOnlyFilters holds the others, whose values are appended after
	 * the middle columns and stripped again in emitMatched.
	 */
	private Expression rightFilter;
	private List<Expression> rightOnlyFilters = new ArrayList<Expression>();
	/**
	 * First order expression; middleFilters holds the others, whose values are appended after the
	 * select columns and stripped in emitUnmatched.
	 */
	private Expression outerFilter;
	private List<Expression> middleFilters = new ArrayList<Expression>();
	/**
	 * Count of select expressions, which stays -1 until open runs in no-join mode.
	 */
	private int firstOffset = -1;

	private int columnCount;
	/**
	 * Position where this cursor's columns start inside a joined row; it is also the number of
	 * null columns put in front of unmatched source rows.
	 */
	private int offset;
	private List<Row> rows = new ArrayList<Row>();

	private Expression joinFilter;

	private RowCursor child;
	private GroupBuffer matchedBuffer;
	private GroupBuffer unmatchedBuffer;

	private ColumnInfo[] columnCache;

	/**
	 * When non-null, nextSourceRow reads from this preloaded queue instead of the source.
	 */
	private RowQueue pendingQueue;
	private boolean preloadEnabled = false;
	/**
	 * True when aggregates exist without group keys, so one result row must be produced even when
	 * no input row arrives.
	 */
	private boolean emitPending = false;

	/**
	 * Rows still allowed for the current page; Integer.MAX_VALUE means unlimited, and 0 ends all
	 * reading and emitting.
	 */
	private int remainingLimit = Integer.MAX_VALUE;
	private int initialLimit;
	private int extraLimit;

	/**
	 * Adapts how many blocks fillBuffer loads per cycle from the timing of successive cycles; each
	 * two-slot array holds the previous value at [0] and the current value at [1].
	 */
	private class BlockSizer {
		private long[] stamps = new long[2];
		private long[] perRowNanos = new long[2];
		private long[] perRowDelta = new long[2];
		private long rowDelta;
		private int blockSize;
		private int pendingRows;
		private int lastTotal = 0;
		private int lastDelta = 0;
		/**
		 * Taken from a static counter shared by all cursors, and used only to tag debug output.
		 */
		private int instanceId = ++AbstractJoinCursor.instanceCount;
		private int cycles;

		/**
		 * Starts at half the hint, with a minimum of 1: a hint of 100 gives 50, and a hint of 1
		 * gives 0, which becomes 1.
		 */
		public BlockSizer(int blockHint) {
			blockSize = blockHint / 2;
			if (blockSize == 0)
				blockSize = 1;
		}

		private long getPerRowNanos() {
			return perRowNanos[1];
		}

		private long getPerRowDelta() {
			return perRowDelta[1];
		}

		private long getRowDelta() {
			return rowDelta;
		}

		private int getLastDelta() {
			return lastDelta;
		}

		/**
		 * Called when a load starts; it stamps the time and the block count that sampleTimes and
		 * computeBlockSize work from.
		 */
		public void markCycle(int pending) {
			stamps[1] = System.nanoTime();
			++cycles;
			pendingRows = pending;
		}

		/**
		 * Per-row time is the nanoseconds since markCycle divided by the last row count, or by
		 * 1,000,000 when that count is 0: 5,000,000 ns over 1000 rows gives 5000. perRowDelta is
		 * the change in per-row time per changed row. rowDelta is its second difference, with the
		 * sign flipped when the row count shrank.
		 */
		public void sampleTimes() {
			stamps[0] = stamps[1];
			stamps[1] = System.nanoTime();

			perRowNanos[0] = perRowNanos[1];
			perRowNanos[1] = (stamps[1] - stamps[0]) / (lastTotal == 0 ? 1000000 : (long) lastTotal);

			perRowDelta[0] = perRowDelta[1];
			perRowDelta[1] = (perRowNanos[1] - perRowNanos[0]) / (lastDelta == 0 ? 1000000 : (long) lastDelta);

			rowDelta = (perRowDelta[1] - perRowDelta[0]) * (lastDelta >= 0 ? 1 : -1);
		}

		/**
		 * A count of 800 followed by 1000 gives a lastDelta of 200; a smaller count gives a
		 * negative delta.
		 */
		public void updateTotal(int total) {
			lastDelta = total - lastTotal;
			lastTotal = total;
		}

		/**
		 * Adjusts the last block count by the timing trend, and blockSize itself never changes.
		 * With blockSize 50 and pending 120, a negative second difference (or a positive one with
		 * a negative per-row delta) gives 220. Both values positive gives 70, but a pending of 40
		 * stays 40. Zero differences keep it unchanged.
		 */
		public int computeBlockSize() {
			int pending = pendingRows;
			long perRowDeltaNow = getPerRowDelta();
			long rowDeltaNow = getRowDelta();

			if (rowDeltaNow < 0 || rowDeltaNow > 0 && perRowDeltaNow < 0) {
				pending += 2 * blockSize;
			} else if (rowDeltaNow > 0 && perRowDeltaNow > 0) {
				if (pending > blockSize) {
					pending -= blockSize;
				}
			}

			// Memory figures are gathered only when debug logging is on, to avoid the cost
			// otherwise.
			if (Log.isDebugEnabled()) {
				int mb = 1024 * 1024;
				Runtime runtime = Runtime.getRuntime();
				long usedMb = (runtime.totalMemory() - runtime.freeMemory()) / mb;
				long freeMb = runtime.freeMemory() / mb;

				String message = String.format(
						"[table:%d; cycle:%d; used:%d Mb; free:%d Mb] time_per_row=%d, treated_rows=%d, new_pages_per_block=%d",
						instanceId, cycles, usedMb, freeMb, getPerRowNanos(), lastTotal, pending);

				Log.debug("Joining:" + message);
			}

			return pending;
		}
	}

	private BlockSizer blockSizer;
	private PageRequest pageRequest;
	private static int instanceCount = 0;

	protected AbstractJoinCursor(C context, boolean cached, int maxRows, int pageSize, int initLimit, int nextLimit,
			FromClause table, JoinType joinType) {
		this.context = context;
		this.maxRows = maxRows;
		this.unbounded = false;
		this.table = table;
		this.joinType = joinType;
		this.pageSize = pageSize;
		this.blockSizer = new BlockSizer(pageSize);
		this.initialLimit = initLimit;
		this.extraLimit = nextLimit;

		// Rejects a page cap below 10 at construction.
		Checks.check(this.maxRows >= 10);
	}

	private boolean isLimitReached() {
		return remainingLimit == 0;
	}

	/**
	 * Counts each row only at the last stage that emits it. Matched rows are not counted when
	 * grouping buffers them, because emitMatched counts them later. emitMatched skips counting
	 * when unmatchedBuffer exists, because emitUnmatched counts them. The limit never drops below
	 * 0.
	 */
	private void decrementLimit(boolean matched, boolean strict) {
		if (matchedBuffer != null && matched) {
			return;
		} else if (unmatchedBuffer != null && strict) {
			return;
		} else if (remainingLimit > 0) {
			remainingLimit--;
		}
	}

	private boolean isFull() {
		return getRows().size() >= (unbounded ? Integer.MAX_VALUE : maxRows);
	}

	/**
	 * In no-join mode it wraps the single source row, returning null at the end of the source. In
	 * join mode it reads the rest of the source from joinData onward, keeps combined rows that
	 * pass joinFilter and records the hashes of joined rows. A left row with no match is recorded
	 * as unmatched.
	 */
	private List<Row> collectJoinRows(Row data, Row joinData) throws Exception {
		List<Row> output = null;

		// Only no-join mode may pass a null left row.
		Checks.check(this.joinType.equals(JoinType.NONE) || data != null);

		if (joinType.equals(JoinType.NONE)) {
			if (joinData == null)
				return null;

			output = new ArrayList<Row>();
			output.add(joinData);

			return output;
		}

		output = new ArrayList<Row>();

		while (joinData != null) {
			Row outputRow = buildJoinedRow(data, joinData);

			boolean isJoined = (joinFilter == null || joinFilter.evaluate(outputRow).equals(BooleanValue.TRUE));
			if (isJoined) {
				output.add(outputRow);
				recordHashes(data, joinData);
			}

			joinData = nextSourceRow();
		}

		if (output.size() == 0) {
			recordUnmatched(data);
		}
		return output;

	}

	/**
	 * Produces a copy of the left row followed by the source row's values, or by columnCount nulls
	 * when there is no source row, as for left-outer padding.
	 */
	private Row buildJoinedRow(Row data, Row joinData) throws Exception {
		Row row = data.copy();

		if (joinData == null) {
			for (int i = 0; i < columnCount; i++) {
				row.append(NullValue.INSTANCE);
			}
		} else {
			Iterator<Value> outputIterator = joinData.iterator();

			while (outputIterator.hasNext()) {
				Value outputValue = outputIterator.next();
				row.append(outputValue);
			}
		}

		return row;
	}

	/**
	 * Rewinds the right side. A preloaded queue is reset to the given row; otherwise a source that
	 * has already been read is reopened, then flushed, and numbering restarts.
	 */
	private void flushRow(Row joinRow) throws Exception {
		try {
			if (pendingQueue != null) {
				pendingQueue.reset(joinRow);
			} else {
				if (hasMoreSource()) {
					closeSource(source);
					source = createSource();
				}
				flushSource(source);

				rowCounter = 0;
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Callers treat null as the end of input; direct reads mark the source as read and number each
	 * new row.
	 */
	private Row nextSourceRow() throws Exception {
		try {
			if (pendingQueue != null) {
				return pendingQueue.next();
			} else {
				sourceEmpty = false;
				BasicRow rowData = new BasicRow(++rowCounter);
				return fetchFromSource(source, rowData);
			}
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * True for sources that are not a ResultCursor2, or that report isEmpty false; for one
	 * reporting isEmpty true, it returns the negation of hasNext.
	 */
	private boolean hasMoreSource() throws Exception {
		if (sourceEmpty)
			return false;

		if (!(source instanceof ResultCursor2) || !((ResultCursor2) source).isEmpty()) {
			return true;
		}

		return !((ResultCursor2) source).hasNext();
	}

	/**
	 * Block count for fillBuffer: pageSize for most sources. For a ResultCursor2 reporting
	 * isEmpty, it is the row count when positive, otherwise 5 after moving the cursor to position
	 * 5.
	 */
	private int fetchSize() throws Exception {
		boolean isScrollable = source instanceof ResultCursor2 && ((ResultCursor2) source).isEmpty();
		if (!isScrollable)
			return pageSize;

		int size = ((ResultCursor2) source).getRowCount();
		if (size > 0)
			return size;

		((ResultCursor2) source).setPosition(5);

		return 5;
	}

	/**
	 * Only a ResultCursor2 reporting isEmpty takes the position; other sources ignore the call.
	 */
	private void setBatchSize(int lastBlockSize) throws Exception {
		if ((source instanceof ResultCursor2) && ((ResultCursor2) source).isEmpty()) {
			((ResultCursor2) source).setPosition(lastBlockSize);
		}
	}

	private int adjustBatchSize(int batchSize) throws Exception {
		if (!(source instanceof ResultCursor2) || !((ResultCursor2) source).isEmpty()) {
			return batchSize;
		}

		return countAvailable(source);
	}

	private int computeLimitFor(int batchSize) throws Exception {
		if (!(source instanceof ResultCursor2) || !((ResultCursor2) source).isEmpty()) {
			return batchSize;
		}

		return countRemaining(source);
	}

	/**
	 * A null or empty join result is returned as is, so fetch's loop ends on null; other rows pass
	 * through the child before returning.
	 */
	private List<Row> fetchRows(Row data, boolean refetch) throws Exception {
		if (refetch)
			flushRow(data);

		Row dataRight = nextSourceRow();
		List<Row> output = collectJoinRows(data, dataRight);
		if (output == null || output.size() == 0)
			return output;

		List<Row> result = new ArrayList<Row>();
		result.addAll(child == null ? output : child.fetch(output));

		return result;
	}

	/**
	 * Scans expressions from the last down to firstOffset, skipping join conditions and stopping
	 * at the first one that rejects the row. Group or distinct keys set the group key; when
	 * several exist, the lowest index is evaluated last and wins. Others must yield a boolean.
	 * Accepted rows get select, then middle, then right-only values: with firstOffset 3 and two
	 * middle expressions, indexes 0-2, 3-4, then 5 onward.
	 */
	private List<Row> applyFilters(List<Row> output, boolean ignoreFilterState) throws Exception {
		if (leftFilters.size() == 0)
			return output;

		List<Row> result = new ArrayList<Row>();

		Iterator<Row> resultIterator = output.iterator();
		while (resultIterator.hasNext()) {
			if (isLimitReached())
				break;

			Row rowData = resultIterator.next();

			GroupKey groupKey = null;
			boolean accepted = true;
			for (int i = leftFilters.size() - 1; i >= firstOffset && accepted; i--) {
				Expression filter = leftFilters.get(i);
				if (filter.isJoinCondition()) {
					continue;
				}

				Value rowValue = filter.evaluate(rowData);
				if (filter.isGroupKey() || filter.isDistinctKey()) {
					groupKey = (GroupKey) rowValue;
				} else {
					Checks.check(BooleanValue.class.isAssignableFrom(rowValue.getClass()));
					accepted = ignoreFilterState || rowValue.equals(BooleanValue.TRUE);
				}
			}

			if (!accepted) {
				continue;
			}

			BasicRow row = new BasicRow(rowData.getDescriptor());
			// The row is registered with its group before its columns are filled, so aggregates
			// accumulate into that group during appendColumns.
			if (matchedBuffer != null) {
				matchedBuffer.addRow(groupKey, row);
			}

			appendColumns(rowData, row, leftFilters, firstOffset, 0, matchedBuffer, groupKey, ignoreFilterState);
			appendColumns(rowData, row, middleFilters, middleFilters.size(), firstOffset, matchedBuffer, groupKey,
					ignoreFilterState);
			appendColumns(rowData, row, rightOnlyFilters, rightOnlyFilters.size(), firstOffset + middleFilters.size(),
					matchedBuffer, groupKey, ignoreFilterState);

			result.add(row);

			decrementLimit(true, true);
		}

		return result;
	}

	/**
	 * Evaluates the first count expressions into appendRow. Aggregates also accumulate into the
	 * group for groupKey, at column position i + firstIndex.
	 */
	private void appendColumns(Row inputRow, BasicRow appendRow, List<Expression> filters, int count, int firstIndex,
			GroupBuffer buffer, GroupKey groupKey, boolean ignoreFilterState) throws Exception {
		for (int i = 0; i < count; i++) {
			Expression filter = filters.get(i);
			if (filter.isAggregate()) {
				((AggregateExpression) filter).accumulate(buffer.getGroup(groupKey), i + firstIndex, ignoreFilterState);
			}

			appendRow.append(filter.evaluate(inputRow));
		}
	}

	/**
	 * Clears and refills the shared rows buffer and returns it, so callers must copy it before the
	 * next fetch. In no-join mode joinType is NONE, so isJoinTypeOuter is false and the read loop
	 * stops on the limit or a full page. Each outer pass that preloading continues sets refetch,
	 * and the last pass adds outer-join leftovers and emits grouped and ordered rows.
	 */
	@Override
	public List<Row> fetch(List<Row> rightRows) throws Exception {
		this.rows.clear();

		if (isLimitReached()) {
			return getRows();
		}

		if (joinType.equals(JoinType.NONE)) {
			boolean refetch = fetchFirst;
			if (preloadEnabled && !exhausted)
				refetch = hasMore(fetchFirst);
			exhausted = false;

			while (true) {
				for (List<Row> rowData = fetchRows(null, refetch); rowData != null; rowData = fetchRows(null, false)) {
					getRows().addAll(applyFilters(rowData, false));

					if (isLimitReached() || (!isJoinTypeOuter(true) && isFull())) {
						exhausted = true;
						break;
					}
				}

				refetch = true;

				if (!preloadEnabled || isFull() || isLimitReached() || !hasMore(false)) {
					if (getRows().size() == 0 || unbounded) {
						getRows().addAll(applyFilters(collectAll(), false));
					}

					emitMatched();
					emitUnmatched();
					break;
				}
			}
		} else {
			// Join mode rewinds the source for each incoming row, so every incoming row is matched
			// against the whole source; rightRows must be non-null here.
			for (Row rightRow : rightRows) {
				getRows().addAll(fetchRows(rightRow, true));
			}
		}

		return getRows();
	}

	/**
	 * Gathers null-padded unmatched left rows and unmatched source rows, then feeds them to the
	 * child. For join types, this repeats while the child reports more, and the child's own
	 * leftovers are appended last.
	 */
	@Override
	public List<Row> collectAll() throws Exception {
		List<Row> collected = new ArrayList<Row>();
		collected.addAll(collectLeftOnly());
		collected.addAll(collectUnmatchedRight());

		if (child != null) {
			List<Row> result = new ArrayList<Row>();
			boolean refetch = isJoinTypeOuter(false) && child.hasMore(true);
			do {
				result.addAll(child.fetch(collected));
			} while (refetch && child.hasMore(false));

			result.addAll(child.collectAll());

			return result;
		} else {
			return collected;
		}
	}

	/**
	 * Pads the given row in place with columnCount nulls and lets the child pad its own columns,
	 * so the row reaches full width.
	 */
	@Override
	public Row wrapRow(Row innerRow) throws Exception {
		for (int index = 0; index < columnCount; index++) {
			innerRow.append(new LiteralValue(null));
		}

		return child == null ? innerRow : child.wrapRow(innerRow);
	}

	/**
	 * Prepares every expression and switches to grouped, unbounded output when any aggregate,
	 * group key or distinct key exists. Middle, then right-only, expressions get consecutive
	 * indexes after the select columns. With firstOffset 3, two middle and two right-only, they
	 * get 3-4 and then 5-6. Without an order expression, right-only indexes start at 3.
	 */
	private void initJoinState() throws Exception {
		int aggregateCount = 0;
		int groupKeyCount = 0;
		int distinctKeyCount = 0;

		for (Expression filter : leftFilters) {
			filter.prepare(pageRequest);

			if (filter.isAggregate()) {
				aggregateCount++;
				hasOuterFilter = hasOuterFilter || ((AggregateExpression) filter).requiresFinalize();
			}

			if (filter.isGroupKey()) {
				groupKeyCount++;
			}

			if (filter.isDistinctKey()) {
				distinctKeyCount++;
			}
		}

		if (aggregateCount > 0 || groupKeyCount > 0 || distinctKeyCount > 0) {
			unbounded = true;
			matchedBuffer = new GroupBuffer();
		}

		int offset = this.firstOffset;
		if (outerFilter != null) {
			unmatchedBuffer = new GroupBuffer();

			for (Expression filter : middleFilters) {
				filter.setIndex(offset++);
			}

			outerFilter.prepare(pageRequest);
		}

		if (rightFilter != null) {
			for (Expression filter : rightOnlyFilters) {
				filter.setIndex(offset++);
			}

			rightFilter.prepare(pageRequest);
		}

		emitPending = aggregateCount > 0 && groupKeyCount == 0;
	}

	/**
	 * RIGHT tracks joined source rows only, LEFT tracks unmatched and joined left rows, FULL
	 * tracks all three, and INNER and CROSS track none.
	 */
	private void initJoinMaps() {
		if (joinType.equals(JoinType.RIGHT) || joinType.equals(JoinType.LEFT) || joinType.equals(JoinType.FULL)) {
			if (!joinType.equals(JoinType.LEFT))
				unmatchedHashes = new HashMap<Integer, Object>();

			if (!joinType.equals(JoinType.RIGHT)) {
				unmatchedRows = new RowMap();
				matchedHashes = new HashMap<Integer, Object>();
			}
		}
	}

	/**
	 * With no groups but a pending aggregate, one empty full-width row goes through applyFilters
	 * with filtering ignored, creating the single aggregate group. Otherwise an empty buffer
	 * leaves rows untouched.
	 */
	private void emitMatched() throws Exception {
		if (matchedBuffer == null || matchedBuffer.isEmpty()) {
			if (emitPending) {
				Row emptyRow = wrapRow(new BasicRow(0));

				List<Row> single = new ArrayList<Row>();
				single.add(emptyRow);

				applyFilters(single, true);
			} else {
				return;
			}
		}

		// Cleared so the empty aggregate row is synthesized at most once.
		emitPending = false;

		// The rows gathered by fetch are replaced by the buffer's grouped rows.
		getRows().clear();

		try {
			boolean someConditions = hasOuterFilter || rightFilter != null || outerFilter != null;
			if (!someConditions) {
				Iterator<Row> iterator = matchedBuffer.values().iterator();
				while (iterator.hasNext()) {
					if (isLimitReached())
						break;

					Row entry = iterator.next();
					getRows().add(entry);
					decrementLimit(false, true);
				}
			} else {
				// Finishes the aggregates in the select columns of each group, keeps groups whose
				// having result is TRUE, then strips the trailing right-only columns. A 7-value
				// row with two right-only columns loses indexes 6 and 5.
				Iterator<Row> iterator = matchedBuffer.values().iterator();
				while (iterator.hasNext()) {
					if (isLimitReached())
						break;

					Row entry = iterator.next();
					for (int i = 0; i < firstOffset; i++) {
						Expression filter = leftFilters.get(i);
						if (filter.isAggregate()) {
							((AggregateExpression) filter).finish(entry);
						}
					}

					if (rightFilter == null) {
						getRows().add(entry);
						decrementLimit(false, true);
					} else {
						Value verdict = rightFilter.evaluateGroup(entry);

						if (verdict.equals(BooleanValue.TRUE)) {
							int count = rightOnlyFilters.size();

							for (int i = entry.size() - 1; i >= 0 && count > 0; i--, count--) {
								entry.remove(i);
							}

							getRows().add(entry);
							decrementLimit(false, true);
						}
					}
				}
			}
		} finally {
			// The buffer is cleared even when emitting throws, so stale groups never reach a later
			// fetch.
			matchedBuffer.clear();
		}
	}

	/**
	 * Order pass: keys each row by the order expression, strips its trailing middle columns and
	 * re-emits the rows in the buffer's order. It runs after emitMatched has removed the
	 * right-only columns, so the middle columns are the trailing ones.
	 */
	private void emitUnmatched() throws Exception {
		if (outerFilter == null)
			return;

		try {
			Iterator<Row> iterator = getRows().iterator();
			while (iterator.hasNext()) {
				Row row = iterator.next();
				GroupKey groupKey = (GroupKey) outerFilter.evaluateGroup(row);

				int count = middleFilters.size();
				for (int i = row.size() - 1; i >= 0 && count > 0; i--, count--) {
					row.remove(i);
				}

				unmatchedBuffer.put(groupKey, row);
			}

			getRows().clear();

			iterator = unmatchedBuffer.values().iterator();
			while (iterator.hasNext()) {
				if (isLimitReached())
					break;

				getRows().add(iterator.next());
				decrementLimit(false, false);
			}
		} finally {
			unmatchedBuffer.clear();
		}
	}

	/**
	 * Marks both sides as joined; removing the left row from unmatchedRows means it will not be
	 * padded later.
	 */
	private void recordHashes(Row data, Row dataRight) {
		if (unmatchedHashes != null) {
			int hash = dataRight.hashCode();
			if (!unmatchedHashes.containsKey(hash))
				unmatchedHashes.put(hash, placeholder);
		}
		if (matchedHashes != null) {
			int hash = data.hashCode();
			if (!matchedHashes.containsKey(hash))
				matchedHashes.put(hash, placeholder);
			if (unmatchedRows != null)
				unmatchedRows.remove(Integer.valueOf(hash));
		}
	}

	/**
	 * Keeps the left row for null padding unless a row with the same hash already joined.
	 */
	private void recordUnmatched(Row data) {
		if (unmatchedRows == null)
			return;

		int hash = data.hashCode();
		if (!matchedHashes.containsKey(hash))
			unmatchedRows.putRow(hash, data);
	}

	/**
	 * Emits source rows that never joined, each preceded by offset nulls. The preloaded queue is
	 * detached so reads go to the source, which is rewound first, and the queue is restored in
	 * finally. With a queue, reading repeats while computeLimitFor reports rows remaining.
	 * Dropping unmatchedHashes makes this run once.
	 */
	private List<Row> collectUnmatchedRight() throws Exception {
		List<Row> rightJoinRows = new ArrayList<Row>();
		if (unmatchedHashes == null)
			return rightJoinRows;

		RowQueue queue = pendingQueue;
		pendingQueue = null;

		try {
			flushRow(null);

			if (queue != null) {
				setBatchSize(1);
				adjustBatchSize(-1);
			}

			Row row;
			do {
				while ((row = nextSourceRow()) != null) {
					if (this.unmatchedHashes.containsKey(row.hashCode())) {
						continue;
					}

					Row rowData = new BasicRow(row.getDescriptor());

					for (int i = 0; i < offset; i++) {
						rowData.append(NullValue.INSTANCE);
					}

					Iterator<Value> iterator = row.iterator();

					while (iterator.hasNext()) {
						Value value = iterator.next();
						rowData.append(value);
					}

					rightJoinRows.add(rowData);
				}
			} while (queue != null && computeLimitFor(-1) > 0);
		} finally {
			pendingQueue = queue;
		}

		this.unmatchedHashes = null;
		return rightJoinRows;
	}

	/**
	 * Pads each unmatched left row with nulls; dropping both maps makes this run once.
	 */
	private List<Row> collectLeftOnly() throws Exception {
		List<Row> leftJoinRows = new ArrayList<Row>();
		if (unmatchedRows == null)
			return leftJoinRows;

		for (Row rowData : unmatchedRows.getRowList()) {
			leftJoinRows.add(buildJoinedRow(rowData, null));
		}

		unmatchedRows = null;
		matchedHashes = null;

		return leftJoinRows;
	}

	@Override
	public List<Row> getRows() {
		return rows;
	}

	@Override
	public RowSet asCursor() {
		return this;
	}

	@Override
	public int rowCount() {
		return rows.size();
	}

	@Override
	public void open(PageRequest pageRequest, int offset) throws Exception {
		Checks.check(offset >= 0);

		// Reopening closes the previous source and the child first.
		if (source != null) {
			close();
		}

		this.pageRequest = pageRequest;
		// The request limit is the initial limit only when no positive extra limit is set;
		// hasNextPage applies the extra limit itself.
		this.pageRequest.setLimits(extraLimit <= 0 ? initialLimit : -1, -1);

		source = createSource();
		Checks.check(source != null);

		ColumnInfo[] columns = openColumnsFrom(source, pageRequest.getRequestedColumns());
		// The offset must be set before buildColumnIndex, which passes this field to the request.
		this.offset = offset;
		columnCount = columns.length;

		buildColumnIndex(table, pageRequest, columns);

		if (child != null) {
			// The child's columns follow this cursor's columns in each joined row.
			child.open(pageRequest, this.offset + columnCount);
		}

		if (joinType.equals(JoinType.NONE)) {
			leftFilters = pageRequest.getExpressions();

			// Parameter bindings are resolved before the expression lists are split and prepared,
			// so preparation sees bound values.
			applyJoinLinks();

			firstOffset = pageRequest.getSelectCount();
			rightFilter = splitFirst(pageRequest.getHavingExpressions(), rightOnlyFilters);
			outerFilter = splitFirst(pageRequest.getOrderExpressions(), middleFilters);

			// The having and order expressions must be split before initJoinState, which indexes
			// the middle and right-only lists.
			bindTables(leftFilters);
			initJoinState();

			preloadEnabled = child != null && child.hasFetchable();
		} else {
			initJoinMaps();
			sortedRows = pageRequest.createRowIndex(table, offset);
		}

		bindJoinFilter();
	}

	/**
	 * Every open or rewind goes through here, so sourceEmpty is true again after each new source.
	 */
	private T createSource() throws Exception {
		T source = openSource(context, pageRequest, table, hasJoinType());
		sourceEmpty = source != null;
		return source;
	}

	/**
	 * Uses the first join-condition expression whose table name matches this table, ignoring case.
	 */
	private void bindJoinFilter() throws Exception {
		for (Expression root : pageRequest.getExpressions()) {
			if (!root.isJoinCondition()
					|| StringUtil.compareIgnoreCase(root.getTableName(), table.getName()) != 0) {
				continue;
			}

			joinFilter = root;
			root.prepare(pageRequest);

			break;
		}
	}

	/**
	 * For [a, b, c] it returns a and leaves [b, c] in restFilters; for an empty list it returns
	 * null and leaves restFilters empty.
	 */
	private Expression splitFirst(List<Expression> filters, List<Expression> restFilters) {
		restFilters.clear();
		if (filters.size() > 0) {
			for (int i = 1; i < filters.size(); i++) {
				restFilters.add(filters.get(i));
			}

			return filters.get(0);
		} else {
			return null;
		}
	}

	private boolean hasJoinType() {
		return !joinType.equals(JoinType.NONE);
	}

	private void applyJoinLinks() throws Exception {
		ParameterSet links = pageRequest.getParameters();
		if (links == null || !links.hasBindings()) {
			return;
		}

		resolveAll(links, leftFilters);
	}

	/**
	 * Walks each expression up to its root and binds this table when the root is a
	 * BoundExpression.
	 */
	private void bindTables(List<Expression> filters) {
		for (Expression filter : filters) {
			Expression current = filter;
			Expression next = current.getParent();
			while (next != null) {
				current = next;
				next = current.getParent();
			}
			if (current instanceof BoundExpression) {
				((BoundExpression) current).bindTable(table);
			}
		}
	}

	@Override
	public void setChild(RowCursor value) {
		this.child = value;
	}

	/**
	 * The first page skips extraLimit rows and then returns up to initialLimit rows. With 10 and
	 * 20, the limit starts at 30, the first 20 rows are dropped, and further pages are fetched
	 * while rows remain to skip. A negative initialLimit means no limit.
	 */
	@Override
	public boolean hasNextPage(boolean first) throws Exception {
		this.fetchFirst = first;

		int nextLimit = 0;
		if (first) {
			remainingLimit = Integer.MAX_VALUE;

			if (initialLimit >= 0) {
				remainingLimit = initialLimit;
				if (extraLimit >= 0) {
					remainingLimit += extraLimit;
					nextLimit = extraLimit;
				}
			}
		}

		// The returned list is the shared row buffer, so nested fetches refill it.
		List<Row> rows = fetch((List<Row>) null);
		while (nextLimit > 0 && rows != null && rows.size() > 0) {
			while (nextLimit > 0 && rows.size() > 0) {
				rows.remove(0);
				nextLimit--;
			}

			if (nextLimit == 0) {
				return rows.size() > 0;
			}

			hasNextPage(false);
		}

		return rows != null && rows.size() > 0;
	}

	/**
	 * Requires a positive page size, a join type, and a fetchable child all the way down the
	 * chain.
	 */
	@Override
	public boolean hasFetchable() {
		return pageSize > 0 && isJoinTypeOuter(false)
				&& (child == null || child.hasFetchable());
	}

	/**
	 * Asks the child first. When the child is exhausted and no increase was asked, it reloads its
	 * own block and restarts the child. For join types with no child verdict, it reloads its
	 * buffer, and with increase it reports true regardless.
	 */
	@Override
	public boolean hasMore(boolean increase) throws Exception {
		boolean result = false;

		if (child != null) {
			result = child.hasMore(increase);
			if (!result) {
				if (increase) {
					return false;
				} else {
					return isJoinTypeOuter(true) && fillBuffer(false)
							&& child.hasMore(true);
				}
			} else if (!increase) {
				return true;
			}
		}

		return !isJoinTypeOuter(true) ? result : fillBuffer(increase)
				|| increase;
	}

	/**
	 * True for INNER, RIGHT, LEFT, FULL and CROSS whatever strict is, so it is false only for NONE
	 * among these types.
	 */
	private boolean isJoinTypeOuter(boolean strict) {
		return joinType.equals(JoinType.INNER)
				|| joinType.equals(JoinType.RIGHT) || joinType.equals(JoinType.LEFT)
				|| joinType.equals(JoinType.FULL) || joinType.equals(JoinType.CROSS);
	}

	// Loads the next block of source rows into the pending queue.
	private boolean fillBuffer(boolean increase) throws Exception {
		// Reuses the existing queue or creates one over the row index, and detaches it during
		// loading so nextSourceRow reads the source directly.
		RowQueue queue = pendingQueue;
		if (queue != null) {
			queue.clear();
		} else {
			queue = new RowQueue(sortedRows);
		}

		pendingQueue = null;

		int lastBlockSize = -1;
		int blockSize = fetchSize();

		int batchSize;
		// An increasing load rewinds the source and uses a fixed batch; otherwise timing from the
		// last cycle sets the number of blocks.
		if (increase) {
			flushRow(null);
			batchSize = adjustBatchSize(DEFAULT_BATCH);
		} else {
			blockSizer.sampleTimes();
			blockSize = blockSizer.computeBlockSize();

			setBatchSize(blockSize);

			batchSize = computeLimitFor(DEFAULT_BATCH);
		}

		blockSizer.markCycle(blockSize);

		// Each block raises the queue's capacity by one batch, then reads until the queue refuses
		// a row; null at the end of the source also stops the inner loop.
		while (blockSize > 0 && batchSize > 0) {
			queue.setCapacity(queue.count() + batchSize);

			while (queue.accept(nextSourceRow())) {
			}

			blockSize--;
			if (blockSize > 0) {
				batchSize = computeLimitFor(DEFAULT_BATCH);
			}
		}

		// Restores the source position to 1 and attaches the filled queue; its size feeds the next
		// sizing cycle.
		setBatchSize(1);

		int size = queue.count();
		pendingQueue = queue;
		blockSizer.updateTotal(size);

		return size > 0;
	}

	@Override
	public void close() throws Exception {
		// Setting the source to null makes a later open skip closing it a second time.
		closeSource(source);
		source = null;

		if (child != null) {
			child.close();
		}
	}

	@Override
	public int getColumnCount() {
		return getColumns().length;
	}

	/**
	 * Built once from the select expressions, each of which may expand into several columns
	 * numbered consecutively. Two expressions, one expanding to 3, give indexes 0 to 3. Before
	 * open, firstOffset is -1, so an empty array would be cached.
	 */
	@Override
	public ColumnInfo[] getColumns() {
		if (columnCache != null) {
			return columnCache;
		}

		int columnsIdx = 0;

		List<ColumnInfo> columns = new ArrayList<ColumnInfo>();

		for (int i = 0; i < firstOffset; i++) {
			Expression leftFilter = leftFilters.get(i);

			Expression[] columnsRoots = leftFilter.expand();
			for (Expression columnsRoot : columnsRoots) {
				ColumnInfo columnInfo = columnsRoot.describeColumn(columnsIdx);
				Checks.check(columnInfo != null);
				columns.add(columnInfo);

				columnsIdx++;
			}
		}

		this.columnCache = columns
				.toArray(new ColumnInfo[columnsIdx]);

		return this.columnCache;
	}

	@Override
	public void setRecordListener(ResultSetListener listener) {
		// The listener goes to the current source and down the child chain.
		registerListener(source, listener);

		if (child != null) {
			child.setRecordListener(listener);
		}
	}

	/**
	 * Indexes the columns by a lowercase key: the qualified name when a schema exists,
	 * name::sourceName when a joined table exists (for example id::orders), and the plain name
	 * otherwise.
	 */
	protected void buildColumnIndex(FromClause table, PageRequest request,
			ColumnInfo[] columns) throws Exception {
		boolean hasSchema = table.getSchema() != null;
		boolean hasJoin = table.getJoinedTable() != null;

		Hashtable<String, ColumnInfo> index = new Hashtable<String, ColumnInfo>();
		for (ColumnInfo column : columns) {
			String key;
			if (hasSchema) {
				key = column.getQualifiedName();
			} else if (hasJoin) {
				key = column.getName() + "::" + column.getSourceName();
			} else {
				key = column.getName();
			}

			index.put(key.toLowerCase(), column);
		}

		List<FromClause> tables = new ArrayList<FromClause>();
		collectTables(tables, table);

		request.registerColumns(hasSchema, hasJoin, tables, index, columns, offset);
	}

	protected void resolveAll(ParameterSet links, List<Expression> filters)
			throws Exception {
		for (Expression filter : filters) {
			resolve(links, filter);
		}
	}

	/**
	 * Recurses to leaf expressions and replaces each leaf that has a binding with a
	 * BoundExpression wrapping the value, keeping its alias. Such a leaf must have a parent.
	 */
	private void resolve(ParameterSet links, Expression filter)
			throws Exception {
		if (filter.getOperands() != null) {
			for (Operand argument : filter.getOperands()) {
				resolve(links, argument);
			}
		} else {
			TypedValue value = links.lookup(filter);
			if (value != null) {
				filter.getParent().replaceOperand((Operand) filter, new BoundExpression(new NamedParam(value),
						filter.getParent(), filter.getAlias()));
			}
		}
	}

	/**
	 * Follows the chain of joins, adding each joined table and recursing into the table that
	 * follows it; a table without a join ends the chain.
	 */
	private void collectTables(List<FromClause> tables, FromClause table) {
		if (table.getJoinedTable() != null) {
			FromClause joinedTable = table.getJoinedTable();
			tables.add(joinedTable);
			Checks.check(joinedTable.getNext() != null,
					"Nested join isn't referring joined table");
			collectTables(tables, joinedTable.getNext().getTable());
		} else {
			tables.add(table);
		}
	}

	protected abstract ColumnInfo[] openColumnsFrom(T source,
			ColumnRequest requestedColumns) throws Exception;

	protected abstract void closeSource(T source) throws Exception;

	protected abstract T openSource(C request, PageRequest pageRequest,
			FromClause table, boolean hasJoin) throws Exception;

	protected abstract void flushSource(T source) throws Exception;

	/**
	 * Fills the given row from the source; callers treat a null result as the end of the source.
	 */
	protected abstract Row fetchFromSource(T source, Row rowData)
			throws Exception;

	/**
	 * Consulted only for a ResultCursor2 source reporting isEmpty; the method below is used the
	 * same way.
	 */
	protected abstract int countAvailable(T source) throws Exception;

	protected abstract int countRemaining(T source) throws Exception;

	protected abstract void registerListener(T source, ResultSetListener listener);

}
