/*
 * Tracks which filter entries are selected, as a set of id_category keys, and keeps a running
 * count per category so countFor never has to scan the set. add and remove change a count only
 * when the set itself changed, so repeated calls do not make the counts drift. The state travels
 * through a Parcel: writeToParcel writes the key array first and the count array second, and
 * createFromParcel reads them back in that order.
 */
package app.accounts.list;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CategorySelection implements Parcelable {
  private final Set<String> selected = new HashSet<>();
  private final int[] counts = new int[4];

  /**
   * Maps each of the four category strings that AccountIndex produces to a slot in counts; any
   * other string throws IllegalArgumentException.
   */
  private static int categoryIndex(String str) {
    switch (str) {
      case "BLOCKED ACCOUNT":
        return 3;
      case "ACTIVE ACCOUNT":
        return 1;
      case "ACTIVE CARD":
        return 0;
      case "INACTIVE ACCOUNT":
        return 2;
      default:
        throw new IllegalArgumentException("Invalid category " + str);
    }
  }

  public CategorySelection() {
    counts[0] = 0;
    counts[1] = 0;
    counts[2] = 0;
    counts[3] = 0;
  }

  @Override
  public int describeContents() {
    return 0;
  }

  public boolean add(String id, String category) {
    boolean added = selected.add(id + "_" + category);
    if (added) {
      counts[categoryIndex(category)] += 1;
    }
    return added;
  }

  public boolean remove(String id, String category) {
    boolean removed = selected.remove(id+"_"+category);
    if (removed) {
      counts[categoryIndex(category)] -= 1;
    }
    return removed;
  }

  public boolean contains(String id, String category) {
    return this.selected.contains(id+"_"+category);
  }

  /**
   * Example: with two ACTIVE CARD selections and one BLOCKED ACCOUNT selection, countFor("ACTIVE
   * CARD", "BLOCKED ACCOUNT") returns 3; with no arguments it returns 0.
   */
  public int countFor(String... categories) {
    int length = 0;
    for (String str : categories) {
      length += this.counts[categoryIndex(str)];
    }
    return length;
  }

  public Set<String> getSelected() {
    return Collections.unmodifiableSet(selected);
  }

  @Override
  public void writeToParcel(Parcel parcel, int flags) {
    parcel.writeStringArray(this.selected.toArray(new String[this.selected.size()]));
    parcel.writeIntArray(this.counts);
  }

  public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
    @Override
    public CategorySelection createFromParcel(Parcel parcel) {
      CategorySelection categorySelection = new CategorySelection();
      String[] names = parcel.createStringArray();
      Collections.addAll(categorySelection.selected, names);
      int[] iArr = parcel.createIntArray();
      // Copies as many counts as were read, which is four for any parcel written by writeToParcel.
      System.arraycopy(iArr, 0, categorySelection.counts, 0, iArr.length);
      return categorySelection;
    }

    @Override
    public CategorySelection[] newArray(int paramInt) {
      return new CategorySelection[paramInt];
    }
  };
}
