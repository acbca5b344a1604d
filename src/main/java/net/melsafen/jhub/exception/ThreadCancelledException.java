/*
 * DownloadException subtype that adds no members; only its type sets it apart.
 */
package net.melsafen.jhub.exception;

import app.download.http.DownloadException;

public class ThreadCancelledException extends DownloadException { }
