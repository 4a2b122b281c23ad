// Stand-in for the QQ open SDK's session token; the stand-in has no QQ service to present it to.
package com.tencent.connect;

public class QQToken {
}
