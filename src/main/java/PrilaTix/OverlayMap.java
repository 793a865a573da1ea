package PrilaTix;

import java.util.Comparator;
import java.util.HashMap;
import java.util.TreeMap;

/**
 * Holds ranges per FromClause. Ranges added outside a row go to an overflow map,
 * and both are merged when the ranges are requested.
 */
public class OverlayMap extends HashMap<FromClause, TreeMap<Location, MappingList>> implements RangeRegistry
{
    private OverlayMap overflow;

    /**
     * Orders locations by name, then by owner name, ignoring case.
     */
    private class LocComparator implements Comparator<Location>
    {
        @Override
        public int compare(Location o1, Location o2)
        {
            if (o1 == o2)
            {
                return 0;
            }

            int r1 = StringUtil.compareIgnoreCase(o1.getName(), o2.getName());

            if (r1 != 0)
            {
                return r1;
            }

            int r2 = StringUtil.compareIgnoreCase(o1.getOwner().getName(), o2.getOwner().getName());

            if (r2 != 0)
            {
                return r2;
            }

            return 0;
        }
    }

    /**
     * Constructs a merged map of the source and overflow map.
     *
     * @param source          source.
     * @param overflowSource  overflow source.
     * @param embeddedOffset embeddedOffset.
     * @return the merged map, or null if it is empty.
     * @throws Exception if occurs.
     */
    private TreeMap<Location, MappingList> mergeRanges(TreeMap<Location, MappingList> source, TreeMap<Location, MappingList> overflowSource, int embeddedOffset) throws Exception
    {
        // Checking for null reference
        if (source == null && overflowSource == null)
        {
            return null;
        }

        // Creating new merged table.
        TreeMap<Location, MappingList> top = new TreeMap<>(new LocComparator());

        if (source != null)
        {
            // Incomplete entries are only taken over when the overflow map has them.
            for (Location entry : source.keySet())
            {
                MappingList mapping = source.get(entry);

                MappingList innerMapping = (MappingList) mapping.clone();
                if (!mapping.isComplete())
                {
                    // Checks the overflow map if it contains the old value.
                    if (overflowSource != null)
                    {
                        if (overflowSource.containsKey(entry))
                        {
                            // Extract the old values.
                            innerMapping = overflowSource.get(entry);
                        }
                        else
                        {
                            continue;
                        }
                    }
                    else
                    {
                        continue;
                    }
                }

                Location newPos = entry.copy(entry.getStartPosition(), entry.getEndPosition());
                newPos.setOffset(newPos.getOffset() - embeddedOffset);

                // Adding the value to the new map.
                top.put(newPos, innerMapping);

                if (overflowSource != null)
                {
                    // Merge complete overflow values into the kept mapping.
                    if (mapping.isComplete())
                    {
                        if (overflowSource.containsKey(entry))
                        {
                            MappingList newValue = overflowSource.get(entry);

                            if (newValue.isComplete())
                            {
                                // Adding all values to current array.
                                for (Mapping element : newValue)
                                {
                                    innerMapping.add(element);
                                }
                            }
                        }
                    }
                }
            }
        }

        if (overflowSource != null)
        {
            // Now checking if the map contains additional values.
            for (Location overflowEntry : overflowSource.keySet())
            {
                // Checking if the old entry was already added in the previous
                // step.
                if (source != null)
                {
                    if (source.containsKey(overflowEntry))
                    {
                        continue;
                    }
                }

                // Getting the value.
                MappingList overflowMapping = overflowSource.get(overflowEntry);

                // Checking if the value is complete.
                if (overflowMapping.isComplete())
                {
                    // Adding it to current map.
                    Location ovPos = overflowEntry.copy(overflowEntry.getStartPosition(), overflowEntry.getEndPosition());
                    ovPos.setOffset(ovPos.getOffset() - embeddedOffset);
                    top.put(ovPos, overflowMapping);
                }
            }
        }

        return top.size() > 0 ? top : null;
    }

    @Override
    public void addRange(FromClause embeddedTable, Location range, MappingList mappings, boolean isRow)
    {
        if (!isRow)
        {
            // Creating overflow if not yet exists.
            if (overflow == null)
            {
                overflow = new OverlayMap();
            }

            // Saving the entries to the overflow.
            overflow.addRange(embeddedTable, range, mappings, true);

            // Quit.
            return;
        }

        if (containsKey(embeddedTable))
        {
            TreeMap<Location, MappingList> map = get(embeddedTable);

            if (!map.containsKey(range))
            {
                // Adding the new range.
                map.put(range, mappings);
            }
            else
            {
                // The range is already in the dictionary, merge the two
                // entries.
                MappingList sm = map.get(range);

                // Looping through the mappings.
                for (Mapping mapping : mappings)
                {
                    // Adding the value to current mapping.
                    sm.add(mapping);
                }

                // An incomplete range makes the merged one incomplete.
                if (!mappings.isComplete())
                {
                     sm.markIncomplete();
                }
            }
        }
        else
        {
            // Adding the missing range into the dictionary.
            TreeMap<Location, MappingList> localOverlay = new TreeMap<>(new LocComparator());
            localOverlay.put(range, mappings);
            put(embeddedTable, localOverlay);
        }
    }

    /**
     * Returns the merged ranges of the given FromClause.
     *
     * @param parent          source.
     * @param embeddedOffset embeddedOffset.
     * @return source ranges.
     * @throws Exception if occurs.
     */
    @Override
    public TreeMap<Location, MappingList> getRanges(FromClause parent, int embeddedOffset) throws Exception
    {
        TreeMap<Location, MappingList> resultSetRanges = null;
        if (containsKey(parent))
        {
            resultSetRanges = get(parent);
        }

        TreeMap<Location, MappingList> overflowRanges = null;
        if (overflow != null)
        {
            if (overflow.containsKey(parent))
            {
                overflowRanges = overflow.get(parent);
            }
        }

        // Merging the sources.
        return mergeRanges(resultSetRanges, overflowRanges, embeddedOffset);
    }
}
