/*
 * One BinaryFunction class whose kind, fixed at construction, picks the case; each case casts left
 * and right to what it expects, so a mismatched kind throws ClassCastException.
 */
package unnamed;

// Fold operations over context elements; kind selects the operation.
public final class MultiCaseFunction implements BinaryFunction {
    public final int kind;

    public MultiCaseFunction(int kind) {
        this.kind = kind;
    }

    @Override public final Object apply(Object left, Object right) {
        switch (kind) {
            case 0: {
                String prefix = (String) left;
                Element element = (Element) right;
                // Joins with commas: "" and A give "A", then "A" and B give "A, B".
                return prefix.length() == 0 ? element.toString() : prefix + ", " + element;
            }
            case 1: {
                Composable accumulated = (Composable) left;
                Element element = (Element) right;
                // Applies then with the element's key; an EmptyContext result means the element
                // alone is returned.
                Composable merged = accumulated.then(element.getKey());
                if (merged == EmptyContext.INSTANCE) {
                    return element;
                }
                ClubLogClient foldKey = ClubLogClient.MIGRATION_0;
                // When merged has an entry under MIGRATION_0, that entry becomes the first
                // argument of the outer ChainMap, wrapping the element and what then leaves of
                // merged.
                ContinuationDispatcher dispatcher = (ContinuationDispatcher) merged.observe(foldKey);
                if (dispatcher == null) {
                    return new ChainMap(element, merged);
                }
                Composable withoutFolded = merged.then(foldKey);
                if (withoutFolded == EmptyContext.INSTANCE) {
                    return new ChainMap(dispatcher, element);
                }
                return new ChainMap(dispatcher, new ChainMap(element, withoutFolded));
            }
            case 2: {
                boolean previousSucceeded = (Boolean) left;
                // Returns left unchanged and ignores right; a null left throws
                // NullPointerException on unboxing.
                return previousSucceeded;
            }
            case 3: {
                Composable context = (Composable) left;
                Element element = (Element) right;
                return context.merge(element);
            }
            case 4: {
                Composable context = (Composable) left;
                Element element = (Element) right;
                return context.merge(element);
            }
            case 5: {
                return BelletoUtils.objectsEqual(left, right);
            }
            case 6: {
                // Counts elements: folding from 0 over three elements gives 3.
                int count = (Integer) left;
                return count + 1;
            }
            case 7: {
                Element outerElement = (Element) right;
                if (outerElement instanceof ThreadLocalContextElement) {
                    // A non-Integer left counts as 1. Trace: left 2 gives 3, left "x" gives 2,
                    // left 0 returns the element itself; other element types return left
                    // unchanged.
                    Integer count = left instanceof Integer ? (Integer) left : null;
                    int countValue = count != null ? count : 1;
                    if (countValue != 0) {
                        return countValue + 1;
                    }
                    return outerElement;
                }
                return left;
            }
            case 8: {
                ThreadLocalContextElement previousFound = (ThreadLocalContextElement) left;
                Element outerElement = (Element) right;
                // Keeps the first ThreadLocalContextElement found; later ones are ignored.
                if (previousFound != null) {
                    return previousFound;
                } else if (outerElement instanceof ThreadLocalContextElement) {
                    return (ThreadLocalContextElement) outerElement;
                } else {
                    return null;
                }
            }
            default: {
                SlotHolder slotHolder = (SlotHolder) left;
                Element element = (Element) right;
                if (element instanceof ThreadLocalContextElement) {
                    ThreadLocalContextElement tlcElement = (ThreadLocalContextElement) element;
                    Composable currentContextElement = slotHolder.owner;
                    ThreadLocal threadLocal = tlcElement.threadLocal;
                    // The thread-local's previous value is read before overwriting and stored at
                    // the same index as the element in entries, then index advances; both arrays
                    // need a free slot for each such element.
                    Object oldValue = threadLocal.get();
                    threadLocal.set(tlcElement.value);
                    Object[] oldValues = slotHolder.values;
                    int targetIndex = slotHolder.index;
                    oldValues[targetIndex] = oldValue;
                    ThreadLocalContextElement[] tlcElements = slotHolder.entries;
                    slotHolder.index = targetIndex + 1;
                    tlcElements[targetIndex] = tlcElement;
                }
                return slotHolder;
            }
        }
    }
}
