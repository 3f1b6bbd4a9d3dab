package com.telvenix.zhorik

import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

class SeifActivity : AppCompatActivity() {

    // заполняет ложный сейф примерами записей
    private fun seedDecoy() {
        // Seven samples: "pass" entries carry login and secret, "doc" entries carry dtype and
        // number; notes, url and expiry appear only on some, so those keys are optional.
        val seeds = listOf(
            JSONObject().put("kind", "pass").put("title", "Wi-Fi дома (гостевая сеть)").put("login", "guest").put("secret", "Gost-2024").put("notes", "для гостей"),
            JSONObject().put("kind", "pass").put("title", "Магазин одежды (личный кабинет)").put("login", "my.shop.account").put("secret", "Shop#2023x").put("url", "shop.example"),
            JSONObject().put("kind", "pass").put("title", "Старый форум").put("login", "oldforum_user").put("secret", "qwerty2019"),
            JSONObject().put("kind", "pass").put("title", "Спортзал: кабинет").put("login", "gym.member").put("secret", "Fit-4455"),
            JSONObject().put("kind", "doc").put("title", "Карта магазина").put("dtype", "Карта лояльности").put("number", "4821 3390 1157").put("notes", "скидка 5%"),
            JSONObject().put("kind", "doc").put("title", "Читательский билет").put("dtype", "Карта лояльности").put("number", "ЧБ-20418").put("expiry", "2027"),
            JSONObject().put("kind", "doc").put("title", "Абонемент в бассейн").put("dtype", "Карта лояльности").put("number", "A-77123").put("expiry", "2026")
        )
        // All saves run inside one inSpace(true) block, so every sample is written under that
        // flag.
        Seif.inSpace(true) { for (d in seeds) Seif.saveEntry(this, "zh_entries", d) }
        // The count comes from seeds.size, so it stays right when samples change.
        Toast.makeText(this, "Добавил ${seeds.size} образцов в ложный сейф. Загляни и поправь на своё.", Toast.LENGTH_LONG).show()
        showList()
    }
}
