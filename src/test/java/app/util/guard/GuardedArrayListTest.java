/*
 * Tests that GuardedArrayList calls its overridable checkMutable hook before every way of changing
 * the list, including subList views and bulk operations such as removeIf, replaceAll and sort. It
 * also checks that a throwing hook leaves the contents as they were. LockableList fills itself
 * with a, b and c while unlocked; locking it makes the hook throw.
 */
package app.util.guard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import org.junit.Test;

public class GuardedArrayListTest {

    private static class LockableList extends GuardedArrayList<String> {

        boolean locked;

        LockableList() {
            super(4);
            // Runs while locked is still false, so this addAll passes the check.
            addAll(Arrays.asList("a", "b", "c"));
        }

        @Override
        public void checkMutable() {
            if (locked) {
                throw new IllegalStateException("locked");
            }
        }
    }

    @Test
    public void aThrowingCheckBlocksEveryMutationAndLeavesTheListAsItWas() {
        LockableList list = new LockableList();
        list.locked = true;
        List<Runnable> mutations = Arrays.asList(
                () -> list.add("d"), () -> list.add(0, "d"), () -> list.addAll(Arrays.asList("d")),
                () -> list.addAll(0, Arrays.asList("d")), () -> list.remove(0), () -> list.remove("a"),
                () -> list.removeAll(Arrays.asList("a")), () -> list.retainAll(Arrays.asList("a")),
                () -> list.set(0, "d"), () -> list.subList(0, 2).clear(), list::clear,
                () -> list.removeIf("a"::equals), () -> list.replaceAll(String::toUpperCase),
                () -> list.sort(Comparator.reverseOrder()), () -> list.subList(0, 2).set(0, "d"));
        for (Runnable mutation : mutations) {
            try {
                mutation.run();
                fail("a locked list was changed");
            } catch (IllegalStateException expected) {
                // Comparing after each throw shows that the mutation changed nothing before it
                // failed, not just that it threw.
                assertEquals(Arrays.asList("a", "b", "c"), list);
            }
        }
    }

    @Test
    public void aPassingCheckLetsMutationsThrough() {
        LockableList list = new LockableList();
        list.add("d");
        list.remove("a");
        list.set(0, "B");
        list.remove(1);
        // Trace: [a,b,c], add d gives [a,b,c,d], remove "a" gives [b,c,d], set 0 gives [B,c,d],
        // and remove index 1 gives [B,d].
        assertEquals(Arrays.asList("B", "d"), list);
    }
}
