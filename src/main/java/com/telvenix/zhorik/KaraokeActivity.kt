package com.telvenix.zhorik

// Список минусовок: подпись, ссылка на файл и признак "1"/"0".
val MINUSES: List<Array<String>> = listOf(
  arrayOf("🐴 «Верный конь» (со словами)", "https://songs.example/media/songs/kon-minus-ru.mp3", "1"),
  arrayOf("🎼 «Забери меня, Дэвлале»", "https://songs.example/media/songs/minus/devlale.mp3", "0"),
  arrayOf("🎼 «Забери меня, Дэвлале» (с подпевками)", "https://songs.example/media/songs/minus/devlale-podpevki.mp3", "0"),
  arrayOf("🎼 «Люли-люли»", "https://songs.example/media/songs/minus/lyuli.mp3", "0"),
  arrayOf("🎼 «Люли-люли» (с подпевками)", "https://songs.example/media/songs/minus/lyuli-podpevki.mp3", "0"),
  arrayOf("🎼 «Баю-бай, детка»", "https://songs.example/media/songs/minus/bayu-bay.mp3", "0"),
  arrayOf("🎼 «Баю-бай, детка» (с подпевками)", "https://songs.example/media/songs/minus/bayu-bay-podpevki.mp3", "0"),
  arrayOf("🎼 «Я им степь постелю»", "https://songs.example/media/songs/minus/step.mp3", "0"),
  arrayOf("🎼 «Я им степь постелю» (с подпевками)", "https://songs.example/media/songs/minus/step-podpevki.mp3", "0"),
  arrayOf("🎼 Песня 14", "https://songs.example/media/songs/minus/pesnya14.mp3", "0"),
  arrayOf("🎼 Песня 14 (с подпевками)", "https://songs.example/media/songs/minus/pesnya14-podpevki.mp3", "0"),
  arrayOf("🎼 Песня 15", "https://songs.example/media/songs/minus/pesnya15.mp3", "0"),
  arrayOf("🎼 Песня 15 (с подпевками)", "https://songs.example/media/songs/minus/pesnya15-podpevki.mp3", "0"),
)
