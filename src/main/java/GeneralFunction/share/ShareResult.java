/*
 * Two unchecked ints. ShareHelper copies both into a new instance before posting it.
 */
package GeneralFunction.share;

/**
 * One outcome of a share, as WeiboShareHelper reports it: status 0 done, 1 authorization not
 * obtained, 2 share cancelled, 5 failure, 7 in progress (progress in percent), 8 upload cancelled.
 */
public class ShareResult {
    public int status;
    public int progress;
}
