/*
 * Parses a JSON wireframe into flat arrays. Each vertex is stored as three doubles and each edge
 * as two vertex indices, while faces and the optional hull polygons are kept as index arrays.
 * parse reads the vertices, edges and faces first, then checks every edge and face index against
 * the vertex count; hull polygons are checked as they are read. Any malformed entry makes require
 * throw IllegalArgumentException, so a model returned by parse holds only in-range indices.
 */
package su.seltenix.control

import org.json.JSONObject

/**
 * Каркасная модель корабля:
 *   vertices — [[x,y,z],...]
 *   edges    — [[i,j],...]   пары индексов вершин
 *   faces    — [[i,j,k,...],…] индексы вершин грани, минимум 3
 */
class ShipModel(
    val vertices: DoubleArray,   // длина = 3*n
    val edges: IntArray,         // длина = 2*m
    val faces: List<IntArray>,
    // Контуры нижней половины (ship.json hull_faces). Если в ship.json нет
    // hull_faces, список пуст.
    val hullFaces: List<IntArray> = emptyList(),
) {
    /**
     * Vertex i occupies vertices[3i..3i+2], so 12 doubles give 4 vertices and edgeCount likewise
     * halves the edge array.
     */
    val vertexCount: Int get() = vertices.size / 3
    val edgeCount: Int get() = edges.size / 2

    companion object {
        fun parse(json: String): ShipModel {
            val root = JSONObject(json)

            // Missing "vertices", "edges" or "faces" keys make getJSONArray throw JSONException,
            // unlike the optional hull_faces.
            val va = root.getJSONArray("vertices")
            require(va.length() >= 3) { "модель: вершин должно быть хотя бы 3" }
            val vertices = DoubleArray(va.length() * 3)
            for (i in 0 until va.length()) {
                val v = va.getJSONArray(i)
                require(v.length() == 3) { "вершина $i: нужно 3 координаты, есть ${v.length()}" }
                // Coordinate c of vertex i lands at i*3+c, so the y of vertex 2 goes to index 7.
                for (c in 0 until 3) vertices[i * 3 + c] = v.getDouble(c)
            }

            val ea = root.getJSONArray("edges")
            val edges = IntArray(ea.length() * 2)
            for (i in 0 until ea.length()) {
                val e = ea.getJSONArray(i)
                require(e.length() == 2) { "ребро $i: нужно 2 индекса, есть ${e.length()}" }
                edges[i * 2] = e.getInt(0)
                edges[i * 2 + 1] = e.getInt(1)
            }

            val fa = root.getJSONArray("faces")
            val faces = ArrayList<IntArray>(fa.length())
            for (i in 0 until fa.length()) {
                val f = fa.getJSONArray(i)
                require(f.length() >= 3) { "грань $i: минимум 3 вершины, есть ${f.length()}" }
                faces.add(IntArray(f.length()) { f.getInt(it) })
            }

            // Index checks run only after all arrays are read; with 5 vertices the valid range is
            // 0..4, so index 5 fails.
            val n = vertices.size / 3
            for (i in edges.indices) {
                require(edges[i] in 0 until n) { "ребро $i: индекс ${edges[i]} вне диапазона вершин" }
            }
            for ((i, f) in faces.withIndex()) {
                for (idx in f) require(idx in 0 until n) { "грань $i: индекс $idx вне диапазона вершин" }
            }

            // hull_faces — опциональное поле. Если поле отсутствует, список пуст.
            val hullFaces = ArrayList<IntArray>()
            // optJSONArray yields null for an absent key, leaving hullFaces empty.
            root.optJSONArray("hull_faces")?.let { ha ->
                for (i in 0 until ha.length()) {
                    val f = ha.getJSONArray(i)
                    require(f.length() >= 3) { "hull_faces[$i]: минимум 3 вершины, есть ${f.length()}" }
                    val poly = IntArray(f.length()) { f.getInt(it) }
                    for (idx in poly) require(idx in 0 until n) {
                        "hull_faces[$i]: индекс $idx вне диапазона вершин"
                    }
                    hullFaces.add(poly)
                }
            }

            return ShipModel(vertices, edges, faces, hullFaces)
        }
    }
}
