/*
 * Builds one item's upload text and sends it through the log's report object. Nothing is sent when
 * there is no report object or the text is null or empty. The listener keeps the text for the
 * failure path.
 */
package com.selberix.aclog;

final class ItemUploadTask
        implements Runnable {
    final AcLog log;
    final AcLogItemBase item;

    ItemUploadTask(AcLog log, AcLogItemBase item) {
        this.log = log;
        this.item = item;
    }

    @Override
    public final void run() {
        IAcLogReport report = this.log.getAcLogReport();
        if (null == report) {
            return;
        }

        String content = this.item.buildUploadContent();
        if ((null == content) || (content.isEmpty())) {
            return;
        }

        ItemUploadListener uploadListener = new ItemUploadListener(this, content);
        report.upload(content, uploadListener);
    }
}
