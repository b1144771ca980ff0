/*
 * Wraps another stream and XORs each byte read with a fixed mask. It undoes XorOutputStream,
 * because XOR with the same mask twice restores the original byte. Only single-byte read is
 * overridden, so bulk reads go through InputStream's default loop, which calls read() once per
 * byte.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import java.io.IOException;
import java.io.InputStream;

public class XorInputStream extends InputStream {
    private InputStream source;

    /**
     * 构造函数
     *
     * @param in 输入流
     */
    public XorInputStream(InputStream in) {
        if (in == null) {
            throw new NullPointerException("输入流不能为空！");
        } else {
            this.source = in;
        }
    }

    /**
     * 输入流读取方法
     */
    public int read() throws IOException {

        int ret = this.source.read();

        if (ret != -1) {
            // The mask has bits above the low byte, so & 0xFF keeps the result in 0–255; without
            // it, read would return values outside the byte range.
            return (ret ^ 0x133a070) & 0xFF;
        } else {
            return ret;
        }
    }

    /**
     * 关闭流
     */
    public void close() throws IOException {
        this.source.close();
    }
}
