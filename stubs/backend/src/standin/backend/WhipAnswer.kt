// Part of the stand-in for the streaming-studio vendor's web service (for local runs and tests):
// builds the SDP answer that its WHIP endpoint returns for a publisher's offer. No media flows;
// the answer only has the shape a WebRTC client expects.
package standin.backend

import kotlin.random.Random

/** The answer to an SDP [offer], or null when the offer is not SDP (no v=0 first, or no m= line). */
internal fun sdpAnswer(offer: String): String? {
    val lines = offer.lines().map(String::trim).filter(String::isNotEmpty)
    if (lines.firstOrNull() != "v=0") return null
    val sections = mutableListOf<MutableList<String>>() // each media section, starting with its m= line
    for (line in lines) if (line.startsWith("m=")) sections += mutableListOf(line) else sections.lastOrNull()?.add(line)
    if (sections.isEmpty()) return null

    val ufrag = hex(4)
    val pwd = hex(12)
    val fingerprint = hex(32).chunked(2).joinToString(":") { it.uppercase() }
    val port = Random.nextInt(20_000, 60_000)
    val mids = sections.mapIndexed { i, s -> s.firstOrNull { it.startsWith("a=mid:") }?.removePrefix("a=mid:") ?: "$i" }
    val answer = mutableListOf(
        "v=0", "o=- ${Random.nextLong(1, Long.MAX_VALUE)} 2 IN IP4 127.0.0.1", "s=-", "t=0 0",
        "a=group:BUNDLE ${mids.joinToString(" ")}",
    )
    sections.forEachIndexed { i, section ->
        val m = section[0].removePrefix("m=").split(' ') // kind, port, protocol, payload types...
        if (m.size < 4) return null
        val payloadTypes = m.drop(3)
        answer += "m=${m[0]} 9 ${m[2]} ${payloadTypes.joinToString(" ")}"
        answer += listOf(
            "c=IN IP4 127.0.0.1", "a=mid:${mids[i]}", "a=recvonly",
            "a=ice-ufrag:$ufrag", "a=ice-pwd:$pwd", "a=fingerprint:sha-256 $fingerprint", "a=setup:passive",
        )
        if ("a=rtcp-mux" in section) answer += "a=rtcp-mux"
        answer += section.filter { line -> payloadTypes.any { line.startsWith("a=rtpmap:$it ") || line.startsWith("a=fmtp:$it ") } }
        answer += listOf("a=candidate:1 1 udp 2130706431 127.0.0.1 $port typ host", "a=end-of-candidates")
    }
    return answer.joinToString("\r\n", postfix = "\r\n")
}
