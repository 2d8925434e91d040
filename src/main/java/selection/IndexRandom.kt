package selection

/** Random indexes from a seed. */
typealias IndexRandom = chance.SeededRandom
