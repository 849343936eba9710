package com.alvavex.svenbenny.mibkit.utils;

/**
 * The size in pixels of the issue area that pages are shown in.
 */
public class IssueBorder {

    public int mIssueWidth;
    public int mIssueHeight;

    public IssueBorder(int issueWidth, int issueHeight) {
        mIssueWidth = issueWidth;
        mIssueHeight = issueHeight;
    }
}
