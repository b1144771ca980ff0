/*
 * Wraps another stream and XORs each written byte with the same mask that XorInputStream uses, so
 * anything written here reads back correctly through XorInputStream. Only write(int) is
 * overridden, so array writes use OutputStream's default per-byte loop. flush and close pass
 * straight through to the wrapped stream.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import java.io.IOException;
import java.io.OutputStream;

public class XorOutputStream  extends OutputStream{
    private OutputStream target;

    /**
     * 构造函数
     *
     * @param out 输出流
     */
    public XorOutputStream(OutputStream out) {
        if (out == null) {
            throw new NullPointerException("输出流不能为空！");
        } else {
            this.target = out;
        }
    }

    /**
     * 输出流写入方法
     */
    public void write(int b) throws IOException {
        int mark = 0x133a070;
        // No & 0xFF is needed here, because OutputStream.write(int) writes only the low 8 bits and
        // ignores the mask's higher bits.
        this.target.write(b ^ mark);
    }

    /**
     * 关闭流
     */
    public void close() throws IOException {

        this.target.close();
    }

    /**
     * 刷数据到输出流中
     */
    public void flush() throws IOException {
        this.target.flush();
    }


}
