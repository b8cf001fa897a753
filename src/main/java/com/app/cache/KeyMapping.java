/*
 * Declares a listener for named key combinations and the KeyCombo value type. A KeyCombo stores
 * two key codes and a bit mask built from them. Equality and hashing depend only on the name, so
 * two combos with the same name but different keys count as equal in sets and maps.
 */
package com.app.cache;

import java.util.ArrayList;
import java.util.List;

public interface KeyMapping {

    public interface KeyComboListener {
        void onKeyDown(String name, int keyCode, KeyCombo keyCombo);

        void onKeyUp(String name, int keyCode, KeyCombo keyCombo);
    }

    public class KeyCombo {
        public boolean pressed = false;
        private List keys = new ArrayList();
        public long mask = 0;
        public String name;

        public KeyCombo(String name, int k1, int k2) {
            this.name = name;
            this.keys.clear();
            this.keys.add(Integer.valueOf(k1));
            this.keys.add(Integer.valueOf(k2));
            this.mask = 0;
            // Each key code is mapped through EventState.keyIndex to a slot in bitMasks, and the
            // two entries are ORed; when both codes are the same, the mask equals that one entry.
            this.mask |= EventState.bitMasks[EventState.keyIndex.get(k1)];
            this.mask |= EventState.bitMasks[EventState.keyIndex.get(k2)];
        }

        public long getMask() {
            return this.mask;
        }

        /**
         * Returns a new int array on each call, so changing it doesn't touch the stored list.
         */
        public synchronized int[] getKeys() {
            int[] array;
            array = new int[this.keys.size()];
            for (int i = 0; i < this.keys.size(); i++) {
                array[i] = ((Integer) this.keys.get(i)).intValue();
            }
            return array;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            KeyCombo other = (KeyCombo) obj;
            if (this.name == null) {
                if (other.name != null) {
                    return false;
                }
            } else if (!this.name.equals(other.name)) {
                return false;
            }
            return true;
        }

        @Override
        public int hashCode() {
            // Matches equals: only the name counts, and a null name hashes to 31.
            return (this.name == null ? 0 : this.name.hashCode()) + 31;
        }
    }
}
