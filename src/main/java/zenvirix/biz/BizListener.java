/*
 * Callback that receives a changed object through dataChanged and may throw.
 */
package zenvirix.biz;

public interface BizListener
{
    public void dataChanged(Object obj) throws Exception;
}
