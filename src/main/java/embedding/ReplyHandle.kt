/*
 * Callback that receives a binary reply, which may be null.
 */
package embedding

import java.nio.ByteBuffer

fun interface ReplyHandle { fun reply(message: ByteBuffer?) }
