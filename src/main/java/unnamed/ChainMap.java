/*
 * Stores a context as a right-nested chain: each node holds one head element and a tail that is
 * another node or a final element. Lookup and removal by key walk the chain, and removal rebuilds
 * only the nodes above the removed element. Folding visits the innermost tail first and then each
 * head outward. Equality and hashing ignore element order.
 */
package unnamed;

import java.io.Serializable;
import java.util.Objects;

public final class ChainMap implements Composable, Serializable {
    public final Element head;
    public final Composable tail;

    public ChainMap(Element newHead, Composable tail) {
        this.tail = Objects.requireNonNull(tail);
        this.head = newHead;
    }

    @Override
    public final Composable then(ContextKey key) {
        Objects.requireNonNull(key);
        // A matching head is dropped by returning the tail. Otherwise the tail is reduced, and
        // this node is reused when nothing changed. A tail reduced to EmptyContext.instance leaves
        // the head alone.
        if (head.observe(key) != null) {
            return tail;
        }
        Composable reduced = tail.then(key);
        if (reduced == tail) {
            return this;
        }
        return reduced == EmptyContext.instance ? head : new ChainMap(head, reduced);
    }

    @Override
    public final boolean equals(Object candidate) {
        if (this == candidate) {
            return true;
        }
        return candidate instanceof ChainMap map && spansEqual(this, map);
    }

    private static boolean spansEqual(ChainMap left, ChainMap right) {
        // Both counts start at 2 because one node already holds a head and a tail element, and
        // each further node adds one, so ChainMap(A, ChainMap(B, C)) counts 3.
        int leftSize = 2;
        int rightSize = 2;
        boolean covered = true;

        Composable leftResidue = right.tail;
        for (ChainMap node = leftResidue instanceof ChainMap next ? next : null; node != null; ++leftSize) {
            leftResidue = node.tail;
            node = leftResidue instanceof ChainMap next ? next : null;
        }
        leftResidue = left.tail;
        for (ChainMap node = leftResidue instanceof ChainMap next ? next : null; node != null; ++rightSize) {
            leftResidue = node.tail;
            node = leftResidue instanceof ChainMap next ? next : null;
        }

        if (leftSize != rightSize) {
            covered = false;
        } else {
            // With equal sizes, every element of left, including the final non-chain tail, must be
            // exactly what right.observe returns for that element's key.
            ChainMap node = left;
            do {
                Element currentHead = node.head;
                if (!BelletoUtils.objectsEqual(right.observe(currentHead.getKey()), currentHead)) {
                    covered = false;
                    break;
                }
                leftResidue = node.tail;
                if (!(leftResidue instanceof ChainMap)) {
                    Element finalHead = (Element) leftResidue;
                    if (!BelletoUtils.objectsEqual(right.observe(finalHead.getKey()), finalHead)) {
                        covered = false;
                    }
                    break;
                }
                node = (ChainMap) leftResidue;
            } while (true);
        }
        return covered;
    }

    @Override
    public final int hashCode() {
        // Summing the element hashes makes the result independent of order, which agrees with
        // equals.
        return tail.hashCode() + head.hashCode();
    }

    @Override
    public final Object apply(Object prefix, BinaryFunction composer) {
        return composer.apply(tail.apply(prefix, composer), head);
    }

    @Override
    public final Composable merge(Composable other) {
        // other.getClass() fails fast on null. An empty context leaves this chain as is; otherwise
        // other's elements are folded onto this chain.
        other.getClass();
        return other == EmptyContext.instance ? this : (Composable) other.apply(this, new MultiCaseFunction(1));
    }

    @Override
    public final String toString() {
        return "[" + (String) apply("", new MultiCaseFunction(0)) + "]";
    }

    @Override
    public final Element observe(ContextKey key) {
        ChainMap chain = this;
        Objects.requireNonNull(key);
        Element candidate;
        while ((candidate = chain.head.observe(key)) == null) {
            if (!(chain.tail instanceof ChainMap map)) {
                return chain.tail.observe(key);
            }
            chain = map;
        }
        return candidate;
    }
}
