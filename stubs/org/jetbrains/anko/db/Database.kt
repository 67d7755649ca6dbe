// Stand-in for anko-sqlite (org.jetbrains.anko.db): a helper whose use {} runs on the writable
// database, createTable/select/insert/update/delete/transaction and row parsers.
// Table, column and order-by names are written double-quoted as given (a blank name is the
// identifier ""); a blank selection or where clause adds no WHERE clause, so it hits every row.
// {name} placeholders in a where clause are replaced by the escaped value of that argument.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper
import kotlin.reflect.typeOf

abstract class ManagedSQLiteOpenHelper(
    ctx: Context,
    name: String?,
    factory: SQLiteDatabase.CursorFactory?,
    version: Int
) : SQLiteOpenHelper(ctx, name, factory, version) {
    /**
     * anko-sqlite counts open uses and closes the database after the last one ends, but here the
     * writable database stays open after f returns.
     */
    @Synchronized
    fun <T> use(f: SQLiteDatabase.() -> T): T = writableDatabase.f()
}

class SqlTypeModifier(val sql: String)

class SqlType(val sql: String) {
    operator fun plus(m: SqlTypeModifier) = SqlType("$sql ${m.sql}")
}

val INTEGER = SqlType("INTEGER")
val TEXT = SqlType("TEXT")
val BLOB = SqlType("BLOB")
val PRIMARY_KEY = SqlTypeModifier("PRIMARY KEY")

enum class SqlOrderDirection { ASC, DESC }

private fun quote(name: String) = "\"$name\""

private val placeholder = Regex("\\{([^{}]+)\\}")

private fun applyArguments(clause: String, args: Array<out Pair<String, Any>>): String? {
    val values = args.toMap()
    val applied = placeholder.replace(clause) {
        // A key with no argument throws NoSuchElementException here, where anko-sqlite throws
        // IllegalStateException. A Boolean becomes 'true' or 'false' here, where anko-sqlite
        // writes 1 or 0.
        when (val value = values.getValue(it.groupValues[1])) {
            is Number -> value.toString()
            else -> "'" + value.toString().replace("'", "''") + "'"
        }
    }
    return applied.ifBlank { null }
}

private fun Array<out Pair<String, Any?>>.toContentValues() = ContentValues().also { values ->
    for ((key, value) in this) {
        // anko-sqlite also takes null, Boolean, Byte, Short, Float and Double, but each of these
        // throws here.
        when (value) {
            is String -> values.put(quote(key), value)
            is Int -> values.put(quote(key), value)
            is Long -> values.put(quote(key), value)
            is ByteArray -> values.put(quote(key), value)
            else -> throw IllegalArgumentException("Column $key has unsupported type ${value?.javaClass?.name}")
        }
    }
}

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean, vararg columns: Pair<String, SqlType>) {
    val ifNot = if (ifNotExists) "IF NOT EXISTS " else ""
    execSQL("CREATE TABLE $ifNot${quote(tableName)}(${columns.joinToString(", ") { "${quote(it.first)} ${it.second.sql}" }});")
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(quote(tableName), null, values.toContentValues())

fun SQLiteDatabase.delete(tableName: String, whereClause: String = "", vararg args: Pair<String, Any>): Int =
    delete(quote(tableName), applyArguments(whereClause, args), null)

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) = UpdateQueryBuilder(this, tableName, values)

fun SQLiteDatabase.select(tableName: String, vararg columns: String) = SelectQueryBuilder(this, tableName, columns)

fun SQLiteDatabase.transaction(code: SQLiteDatabase.() -> Unit) {
    beginTransaction()
    try {
        code()
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}

class UpdateQueryBuilder(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val values: Array<out Pair<String, Any?>>
) {
    private var selection: String? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): UpdateQueryBuilder {
        selection = applyArguments(select, args)
        return this
    }

    fun exec(): Int = db.update(quote(tableName), values.toContentValues(), selection, null)
}

class SelectQueryBuilder(
    private val db: SQLiteDatabase,
    private val tableName: String,
    private val columns: Array<out String>
) {
    private var selection: String? = null
    private var orderBy: String? = null
    private var limit: String? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        selection = applyArguments(select, args)
        return this
    }

    fun orderBy(value: String, direction: SqlOrderDirection = SqlOrderDirection.ASC): SelectQueryBuilder {
        // Each call replaces the previous ordering, whereas anko-sqlite adds further calls as
        // extra sort keys.
        orderBy = "${quote(value)} $direction"
        return this
    }

    fun limit(count: Int): SelectQueryBuilder {
        limit = count.toString()
        return this
    }

    private fun query(): Cursor = db.query(quote(tableName), columns.map(::quote).toTypedArray().ifEmpty { null },
        selection, null, null, null, orderBy, limit)

    fun <T> parseList(parser: RowParser<T>): List<T> = query().use { cursor ->
        val rows = ArrayList<T>()
        while (cursor.moveToNext()) rows.add(parser.parseRow(cursor.row()))
        rows
    }

    fun <T> parseOpt(parser: RowParser<T>): T? = query().use { cursor ->
        if (cursor.count > 1) throw SQLiteException("parseOpt accepts at most one row, got ${cursor.count}")
        if (cursor.moveToFirst()) parser.parseRow(cursor.row()) else null
    }
}

private fun Cursor.row(): Array<Any?> = Array(columnCount) {
    when (getType(it)) {
        Cursor.FIELD_TYPE_NULL -> null
        Cursor.FIELD_TYPE_INTEGER -> getLong(it)
        Cursor.FIELD_TYPE_FLOAT -> getDouble(it)
        Cursor.FIELD_TYPE_STRING -> getString(it)
        else -> getBlob(it)
    }
}

fun interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

val intParser = RowParser { (it[0] as Long).toInt() }
val stringParser = RowParser { it[0] as String }

// Column value for a parser parameter of type T: SQLite's Long narrowed where T is Int; a null
// into a non-null T throws.
@PublishedApi
internal inline fun <reified T> cell(value: Any?): T =
    (if (value is Long && typeOf<T>().classifier == Int::class) value.toInt() else value) as T

/**
 * Unlike anko-sqlite, which throws SQLiteException, this does not check for exactly five columns:
 * extra columns are ignored and too few throw ArrayIndexOutOfBoundsException. Long cells also
 * reach Int parameters narrowed, where anko-sqlite's cast fails.
 */
inline fun <reified T1, reified T2, reified T3, reified T4, reified T5, R> rowParser(
    noinline parser: (T1, T2, T3, T4, T5) -> R
) = RowParser { c -> parser(cell(c[0]), cell(c[1]), cell(c[2]), cell(c[3]), cell(c[4])) }

inline fun <reified T1, reified T2, reified T3, reified T4, reified T5, reified T6, reified T7, reified T8, reified T9, R> rowParser(
    noinline parser: (T1, T2, T3, T4, T5, T6, T7, T8, T9) -> R
) = RowParser { c ->
    parser(cell(c[0]), cell(c[1]), cell(c[2]), cell(c[3]), cell(c[4]), cell(c[5]), cell(c[6]), cell(c[7]), cell(c[8]))
}

inline fun <reified T1, reified T2, reified T3, reified T4, reified T5, reified T6, reified T7, reified T8, reified T9, reified T10, R> rowParser(
    noinline parser: (T1, T2, T3, T4, T5, T6, T7, T8, T9, T10) -> R
) = RowParser { c ->
    parser(cell(c[0]), cell(c[1]), cell(c[2]), cell(c[3]), cell(c[4]), cell(c[5]), cell(c[6]), cell(c[7]), cell(c[8]), cell(c[9]))
}
