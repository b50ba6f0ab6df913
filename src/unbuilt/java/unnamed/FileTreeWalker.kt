package unnamed

import java.io.File
import java.io.IOException
import java.util.ArrayDeque

/**
 * A file tree walker that traverses files in given [direction].
 *
 * @param start Directory that is walking root.
 * @param direction Walking direction -- top-down or bottom-up.
 * @param onEnter Optional callback to be called on each directory before entering it.
 * Return `false` to stop walking into the directory.
 * @param onLeave Optional callback to be called on each directory leaving it.
 * @param onFail Optional callback to be called when error occurs. Second parameter is exception that occurred.
 * @param maxDepth Maximum depth of walking; directories at that depth are yielded but not entered.
 * [Int.MAX_VALUE] is considered infinite.
 * If [start] is a file, depth is ignored, and only this file is yielded.
 *
 * For example, for
 * ```
 *   a
 *   |- b
 *   |  |- c1
 *   |  |- c2
 *   |- d
 * ```
 * top-down will yield: a, a/b, a/b/c1, a/b/c2, a/d
 * bottom-up will yield: a/b/c1, a/b/c2, a/b, a/d, a
 */
class FileTreeWalker(
    private val start: File,
    private val direction: FileWalkDirection = FileWalkDirection.TOP_DOWN,
    private val onEnter: ((File) -> Boolean)?,
    private val onLeave: ((File) -> Unit)?,
    private val onFail: ((File, IOException) -> Unit)?,
    private val maxDepth: Int = Int.MAX_VALUE
) : Sequence<File> {

    /**
     * Callbacks stay null and maxDepth stays unlimited, so every entry is yielded and nothing is
     * reported on failure.
     */
    constructor(start: File, direction: FileWalkDirection) : this(start, direction, null, null, null)

    override fun iterator(): Iterator<File> = WalkIterator()

    /**
     * nextFile returns the node's own root, one of its children, or null once the node has nothing
     * left.
     */
    private abstract class WalkNode(val root: File) {
        abstract fun nextFile(): File?
    }

    /*
     * nextFile methods return:
     * * >= last element of children - directory has some children left
     * * == root - directory should be visited
     * * null - nothing left
     */
    private abstract class DirNode(rootDir: File) : WalkNode(rootDir)

    /**
     * The stack size is the current depth: the start node alone gives size 1.
     */
    private inner class WalkIterator : AbstractIterator<File>() {
        private val stack = ArrayDeque<WalkNode>()

        /**
         * A start that is neither a directory nor a file, such as a missing path, yields an empty
         * sequence.
         */
        init {
            if (start.isDirectory)
                stack.push(createNode(start))
            else if (start.isFile)
                stack.push(FileNode(start))
            else
                done()
        }

        override fun computeNext() {
            val nextFile = findNextFile()

            if (nextFile != null)
                setNext(nextFile)
            else
                done()
        }

        private fun createNode(root: File): DirNode = when (direction) {
            FileWalkDirection.TOP_DOWN -> TopDownDirNode(root)
            FileWalkDirection.BOTTOM_UP -> BottomUpDirNode(root)
        }

        private fun findNextFile(): File? {
            while (true) {
                val top = stack.peek() ?: return null
                val file = top.nextFile()
                if (file == null) {
                    stack.pop()
                } else if (file == top.root || !file.isDirectory || stack.size >= maxDepth) {
                    return file
                } else {
                    // The pushed node yields the directory itself: first when top-down, after its
                    // contents when bottom-up.
                    stack.push(createNode(file))
                }
            }
        }

        private inner class TopDownDirNode(rootDir: File) : DirNode(rootDir) {
            private var rootVisited = false
            private var children: Array<File?>? = null // null means children list is not yet initialized
            private var index = 0

            override fun nextFile(): File? {
                if (!rootVisited) {
                    // A refused directory is neither yielded nor left, so onLeave is not called
                    // for it.
                    if (onEnter?.invoke(root) == false)
                        return null

                    rootVisited = true
                    return root
                }

                // After the last child, onLeave runs once and null pops this node.
                children?.let {
                    return if (index < it.size) it[index++] else {
                        onLeave?.invoke(root)
                        null
                    }
                }

                // First attempt to get list of files
                children = root.listFiles()
                val rootChildren = children // -> local immutable variable to work with
                val hasChildren: Boolean // -> true if rootChildren was not-empty

                // The root was already yielded. After a listing failure, onLeave still runs below.
                if (rootChildren == null) {
                    onFail?.invoke(root, FileSystemException(root, reason = "Cannot list files in a directory"))
                }

                hasChildren = rootChildren?.isNotEmpty() == true
                if (hasChildren) {
                    // The first child is handed out here; later children come through the branch
                    // above.
                    return rootChildren!![index++]
                }
                onLeave?.invoke(root)
                return null
            }
        }

        private inner class BottomUpDirNode(rootDir: File) : DirNode(rootDir) {
            private var rootVisited = false
            private var children: Array<File?>? = null // null means children list is not yet initialized
            private var index = 0
            private var failed = false

            override fun nextFile(): File? {
                // Listing happens before any child is yielded. The failed flag keeps a failed
                // listing, whose children stay null, from calling onEnter and listFiles again.
                if (!failed && children == null) {
                    if (onEnter?.invoke(root) == false)
                        return null

                    children = root.listFiles()
                    if (children == null) {
                        onFail?.invoke(root, FileSystemException(root, reason = "Cannot list files in a directory"))
                        failed = true
                    }
                }

                children?.let {
                    if (index < it.size) {
                        return it[index++]
                    }
                }

                // The root is yielded only after all of its children. onLeave follows on the next
                // call.
                if (!rootVisited) {
                    rootVisited = true
                    return root
                }

                onLeave?.invoke(root)
                return null
            }
        }

        /**
         * Yields its single file once, then null.
         */
        private inner class FileNode(rootFile: File) : WalkNode(rootFile) {
            private var visited = false

            override fun nextFile(): File? {
                if (visited)
                    return null

                visited = true
                return root
            }
        }
    }
}
