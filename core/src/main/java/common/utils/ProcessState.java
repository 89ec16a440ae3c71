/*
 * Holder for a processing flag; being volatile, changes show across threads.
 */
package common.utils;

public class ProcessState
{
    public volatile boolean isProcessing = false;
}
