/*
 * Extends ArrayList so that each overridden mutator first calls the abstract checkMutable hook and
 * only then delegates to the ArrayList implementation, and subclasses decide what that check does.
 * Because the check runs before super is called, a check that throws leaves the list unchanged.
 * Read methods are inherited as they are, and subList wraps ArrayList's view so that changes made
 * through it also meet the check.
 */
package app.util.guard;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * ArrayList with all mutation methods guarded.
 *
 * @param <E> the type of elements
 */
public abstract class GuardedArrayList<E> extends ArrayList<E>{

    /**
     * This is the only constructor, so each subclass must pass an initial capacity; ArrayList
     * throws IllegalArgumentException for a negative value.
     */
    public GuardedArrayList(int initialCapacity) {
        super(initialCapacity);
    }

    @Override
    public void add(int index, E element) {
        checkMutable();
        super.add(index, element);
    }

    @Override
    public boolean add(E e) {
        checkMutable();
        return super.add(e);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        checkMutable();
        return super.addAll(index, c);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        checkMutable();
        return super.addAll(c);
    }

    @Override
    public void clear() {
        checkMutable();
        super.clear();
    }

    /**
     * Hook run before each guarded mutation: returning normally lets the change go ahead, and
     * throwing stops it.
     */
    public abstract void checkMutable();

    @Override
    public E remove(int index) {
        checkMutable();
        return super.remove(index);
    }

    @Override
    public boolean remove(Object o) {
        checkMutable();
        return super.remove(o);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        checkMutable();
        return super.removeAll(c);
    }

    @Override
    public boolean removeIf(Predicate<? super E> filter) {
        checkMutable();
        return super.removeIf(filter);
    }

    @Override
    protected void removeRange(int fromIndex, int toIndex) {
        checkMutable();
        super.removeRange(fromIndex, toIndex);
    }

    /**
     * Rewriting elements in place leaves the size unchanged, yet it still counts as a mutation and
     * is checked.
     */
    @Override
    public void replaceAll(UnaryOperator<E> operator) {
        checkMutable();
        super.replaceAll(operator);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        checkMutable();
        return super.retainAll(c);
    }

    @Override
    public E set(int index, E element) {
        checkMutable();
        return super.set(index, element);
    }

    /**
     * Reordering is a mutation even though no element is added or removed; a null comparator makes
     * ArrayList sort by natural order.
     */
    @Override
    public void sort(Comparator<? super E> c) {
        checkMutable();
        super.sort(c);
    }

    /**
     * The view writes through to this list: it adds and removes through the guarded methods above, and
     * its set, which ArrayList's own view does in place, passes the same check.
     */
    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        // The view's indexes are offsets into this list, so subList(2, 5).get(0) reads element 2
        // of this list.
        final List<E> view = super.subList(fromIndex, toIndex);
        // Only these five methods are overridden; AbstractList builds the other List methods on
        // top of them.
        return new AbstractList<E>() {
            @Override
            public void add(int index, E element) {
                view.add(index, element);
            }

            @Override
            public E get(int index) {
                return view.get(index);
            }

            @Override
            public E remove(int index) {
                return view.remove(index);
            }

            @Override
            public E set(int index, E element) {
                // The check comes before delegating, so a rejected set changes neither the view
                // nor this list.
                checkMutable();
                return view.set(index, element);
            }

            @Override
            public int size() {
                return view.size();
            }
        };
    }
}
