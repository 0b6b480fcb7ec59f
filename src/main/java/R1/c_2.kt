package R1

/** An inclusive byte range: [first]..[last] of a buffer. */
data class c_2(val first: Int, val last: Int)
