/*
 * Room migration from schema version 2 to 3 that creates a table, then an index on that table's
 * ord column.
 */
package ir.ixtanex.android.data.db

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/** مهاجرت ۲→۳ — افزودن جدول کش چت‌ها */
val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `cached_chats` (`id` INTEGER NOT NULL, `ord` INTEGER NOT NULL, `json` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // IF NOT EXISTS keeps both statements from failing when the table or index already exists.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_cached_chats_ord` ON `cached_chats` (`ord`)")
    }
}
