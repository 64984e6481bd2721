/*
 * Thrown as an IllegalArgumentException when file content is too large.
 */
package com.jalnorix.app.home

class TextFileTooLargeException : IllegalArgumentException("文件内容过大")
