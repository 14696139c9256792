// Stand-in for the web view plugin's R8-renamed message codec (a library that can't be had here).
package b2;

import messaging.ChannelCodec;

public final class m_2 extends ChannelCodec {
}
