/*
 * Hook that EmojiTextRenderer calls after posting animated text.
 */
package app.animation;

public interface RenderCallback
{
    public abstract void onRendered();
}
