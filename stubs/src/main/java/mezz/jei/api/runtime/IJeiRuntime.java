// Stand-in for JEI's IJeiRuntime (not the real JEI).
package mezz.jei.api.runtime;

public interface IJeiRuntime {
    IBookmarkOverlay getBookmarkOverlay();
}
