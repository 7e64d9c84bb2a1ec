/*
 * Handles the result of one item upload. On failure it logs the error and keeps the item in one of
 * two ways, chosen by the item: the built text goes straight to the log's persist store with the
 * current time and the item's priority, or the item goes back to the log's cache. Success needs no
 * action.
 */
package com.selberix.aclog;

final class ItemUploadListener
        implements IAcLogReportListener {
    private ItemUploadTask uploadTask;
    private String content;

    ItemUploadListener(ItemUploadTask uploadTask, String content) {
        this.uploadTask = uploadTask;
        this.content = content;
    }

    @Override
    public final void onUploadFailed(Exception e) {
        AcLog.LOG.e(e);
        if (this.uploadTask.item.persistDirectlyWhenUploadFailed()) {
            IAcLogPersist persist = this.uploadTask.log.getAcLogPersist();
            if (null != persist) {
                persist.add(System.currentTimeMillis(), this.uploadTask.item.getPriority(), this.content);
            }
        } else {
            IAcLogCache aclogCache = this.uploadTask.log.getAcLogCache();
            if (null != aclogCache) {
                aclogCache.addCache(this.uploadTask.item);
            }
        }
    }

    @Override
    public final void onUploadSuccess() {
    }
}
