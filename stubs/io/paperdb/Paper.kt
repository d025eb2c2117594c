// Stand-in for the Paper storage library (io.paperdb), which the registry does not serve: each
// book is a folder in the app's files, each key a file that Kryo writes and reads.
package io.paperdb

import android.content.Context
import com.esotericsoftware.kryo.Kryo
import com.esotericsoftware.kryo.io.Input
import com.esotericsoftware.kryo.io.Output
import com.esotericsoftware.kryo.util.DefaultInstantiatorStrategy
import org.objenesis.strategy.StdInstantiatorStrategy
import java.io.File

object Paper {
    private lateinit var dir: File

    @JvmStatic
    fun init(context: Context) {
        dir = File(context.filesDir, "io.paperdb")
    }

    @JvmStatic
    fun book(name: String) = Book(File(dir, name))
}

class Book(private val dir: File) {
    private val kryo = Kryo().apply {
        isRegistrationRequired = false
        instantiatorStrategy = DefaultInstantiatorStrategy(StdInstantiatorStrategy())
    }

    fun <T> write(key: String, value: T): Book {
        dir.mkdirs()
        // Written aside, then renamed, so a reader never sees half a file.
        val part = File(dir, "$key.part")
        Output(part.outputStream()).use { kryo.writeClassAndObject(it, value) }
        part.renameTo(File(dir, "$key.pt"))
        return this
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> read(key: String, defaultValue: T): T {
        val file = File(dir, "$key.pt")
        if (!file.exists()) return defaultValue
        return Input(file.inputStream()).use { kryo.readClassAndObject(it) as T }
    }
}
