// Stand-in for JEI's IBookmarkOverlay (not the real JEI).
package mezz.jei.api.runtime;

public interface IBookmarkOverlay {
}
