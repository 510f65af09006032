/*
 * Orders FeedImages by dateAdded ascending, placing entries without a dateAdded after all dated
 * ones, and two undated entries compare equal. E.g. dates 5 and 9 give -1, and a dated entry
 * against an undated one gives -1.
 */
package valrarix.gallerywp_free.feed;

import java.util.Comparator;

public class DateAddedComparator implements Comparator<FeedImage> {
	public int compareByDateAdded(FeedImage o1, FeedImage o2) {
		int returnValue = 0;
		if (o1.dateAdded == null && o2.dateAdded != null) {
			returnValue = 1;
		} else if (o2.dateAdded == null && o1.dateAdded != null) { 
			returnValue = -1;
		} else {
			if (o1.dateAdded == null && o2.dateAdded == null) {
				returnValue = 0;
			} else {
				long d1 = o1.dateAdded.getTime();
				long d2 = o2.dateAdded.getTime();
				if (d1 > d2) {
					returnValue = 1;
				} else if (d1 < d2) {
					returnValue = -1;
				} else {
					returnValue = 0;
				}
			}
		}
		return returnValue;
	}

	public int compare(FeedImage o1, FeedImage o2) {
    	return compareByDateAdded(o1, o2);
    }
}
