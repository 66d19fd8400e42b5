package fenverex.com.transport

/**
 * Thread-safe inventory of [NodeProfile]s with burn-aware selection: prefers enabled,
 * transport-supported nodes with the lowest failure rate, then the highest weight. Per-node
 * probe and failure counters feed the burn score and the health snapshot.
 */
class NodeInventory(initial: List<NodeProfile> = emptyList()) {

    private val lock = Any()
    /**
     * Insertion order breaks ties: with equal burn and weight, the stable sort picks the earliest
     * node added.
     */
    private val nodes = LinkedHashMap<String, TrackedNode>().apply {
        initial.forEach { put(it.id, TrackedNode(it)) }
    }
    /**
     * Counters are keyed by id and replace() never clears them, so a re-added id keeps its
     * history.
     */
    private val fails = HashMap<String, Int>()
    private val probes = HashMap<String, Int>()

    private inner class TrackedNode(val profile: NodeProfile) {
        fun kindSupported(): Boolean = TransportRegistry.supports(profile.kind)
        fun burnScore(): Int {
            val s = probes[profile.id] ?: 0
            val f = fails[profile.id] ?: 0
            // A node that was never probed scores 0 and ranks with nodes that never fail.
            if (s == 0) return 0
            // Integer division rounds down, so 1 failure in 3 probes gives 33.
            return (f * 100 / s).coerceIn(0, 100)
        }
    }

    fun all(): List<NodeProfile> = synchronized(lock) { nodes.values.map { it.profile } }

    /** Return the least-burned usable node, preferring higher weight, or null when none is available. */
    fun select(): NodeProfile? = synchronized(lock) {
        nodes.values
            .filter { it.profile.enabled }
            .filter { it.kindSupported() }
            .sortedWith(compareBy<TrackedNode> { it.burnScore() }.thenByDescending { it.profile.weight })
            .firstOrNull()
            ?.profile
    }

    fun recordSuccess(id: String) = synchronized(lock) {
        probes[id] = (probes[id] ?: 0) + 1
    }

    fun recordFailure(id: String) = synchronized(lock) {
        fails[id] = (fails[id] ?: 0) + 1
        probes[id] = (probes[id] ?: 0) + 1
    }

    fun burnScore(id: String): Int = synchronized(lock) { nodes[id]?.burnScore() ?: 0 }

    fun health(id: String): HealthSnapshot = synchronized(lock) {
        val s = probes[id] ?: 0
        val f = fails[id] ?: 0
        val rate = if (s == 0) 0f else f.toFloat() / s
        // An id with no probes reports ok, as does an id that is not in the inventory.
        HealthSnapshot(ok = rate < 0.5f, failRate = rate)
    }

    fun replace(list: List<NodeProfile>) = synchronized(lock) {
        nodes.clear()
        // With duplicate ids, the later profile wins but keeps the first one's position.
        list.forEach { nodes[it.id] = TrackedNode(it) }
    }
}
