/*
 * Builds a fixed catalog of nine sources for a model key, each with a title, pros, cons, price
 * text and URL. Every text field is fetched through T.txt using a key built from the entry's
 * number, with the inline Russian text passed as the second argument. OPTIONS is built once, when
 * the object is first initialized, while WARNING calls T.txt again on every read. RUSSIAN_TITLES
 * is a separate literal list and is not derived from OPTIONS, so editing an entry's title does not
 * update it.
 */
package su.seltenix.control

/**
 * Каталог «где взять ключ».
 */
object ModelShop {

    /**
     * One catalog entry; price is free-form text rather than a number, so it cannot be sorted or
     * compared.
     */
    data class Option(
        val title: String,
        val plus: String,
        val minus: String,
        val price: String,
        val url: String
    )

    /**
     * The number i only forms lookup keys: for example, i = 3 yields "shop_3_title",
     * "shop_3_plus", "shop_3_minus" and "shop_3_price". Each entry therefore needs a distinct i,
     * or two entries would share keys. The url is stored exactly as given and never goes through
     * T.txt.
     */
    private fun opt(
        i: Int,
        titleFb: String,
        plusFb: String,
        minusFb: String,
        priceFb: String,
        url: String
    ): Option = Option(
        title = T.txt("shop_${i}_title", titleFb),
        plus = T.txt("shop_${i}_plus", plusFb),
        minus = T.txt("shop_${i}_minus", minusFb),
        price = T.txt("shop_${i}_price", priceFb),
        url = url
    )

    /**
     * Because this is a getter rather than a stored value, it calls T.txt on every access instead
     * of keeping the first result.
     */
    val WARNING: String
        get() = T.txt(
            "shop_warning_text",
            "Честное предупреждение: покупая чужой ключ у продавца на маркетплейсе, ты зависишь от него — " +
            "такой ключ могут отозвать в любой момент. Надёжнее официальный путь (сайт сервиса) — там же " +
            "часто цена ниже."
        )

    /** Заголовки (без скобок). */
    val RUSSIAN_TITLES: List<String> = listOf("RouterAI", "GigaChat", "YandexGPT", "T-lite", "Cotype")

    /**
     * The numbers 1 to 9 follow list order, so each entry's key number equals its index plus one.
     * The list is evaluated only once, so text fetched here stays fixed after the object is first
     * initialized.
     */
    val OPTIONS: List<Option> = listOf(
        opt(
            1, "RouterAI",
            "российский доступ к разным моделям одним ключом, оплата картой РФ",
            "модель зависит от того, что включено в тариф",
            "оплата по факту использования, пополнение картой РФ",
            "https://routerai.ru"
        ),
        opt(
            2, "GigaChat (Сбер)",
            "российский, оплата картой РФ, кабинет на русском",
            "для серьёзной работы нужен платный тариф",
            "есть бесплатный лимит; платные тарифы — от нескольких сотен рублей в месяц",
            "https://giga.chat"
        ),
        opt(
            3, "YandexGPT (Яндекс Облако)",
            "российский, оплата картой РФ, есть пробный период",
            "нужен кабинет Яндекс Облака — чуть больше шагов при заведении",
            "пробный период бесплатно; дальше — по тарифам облака",
            "https://yandex.cloud/ru/services/foundation-models"
        ),
        opt(
            4, "T-lite (Т-Банк)",
            "российская модель, оплата картой РФ",
            "нужен кабинет Т-Банка, доступны не всем физлицам",
            "по тарифам Т-Банка",
            "https://www.tbank.ru"
        ),
        opt(
            5, "Cotype (МТС)",
            "российская модель, оплата картой РФ",
            "доступность для физлиц меняется — проверяйте на сайте",
            "по тарифам МТС",
            "https://cotype.ru"
        ),
        opt(
            6, "DeepSeek",
            "напрямую на их сайте, самое дешёвое для повседневных задач, ключ сразу после пополнения",
            "сайт и оплата за рубежом — нужна зарубежная карта",
            "одно из самых дешёвых; зависит от объёма работы",
            "https://platform.deepseek.com"
        ),
        opt(
            7, "OpenRouter",
            "один ключ на всё сразу — если человеку проще так",
            "оплата зарубежной картой",
            "оплата по факту использования, пополнение от небольшой суммы",
            "https://openrouter.ai"
        ),
        opt(
            8, "Qwen / посредники",
            "можно взять через посредников, есть бесплатные лимиты",
            "качество и надёжность посредников разные — не гарантированы",
            "по прайсу посредника",
            "https://chat.qwen.ai"
        ),
        opt(
            9, "Ключ с маркетплейса (Озон)",
            "готовый ключ на 2 млн токенов на все модели одним балансом, без ежемесячных подписок, работает из России без VPN, купить в один клик без регистраций",
            "чужой ключ с маркетплейса — зависишь от продавца (см. предупреждение ниже)",
            "около 150–160 ₽ за ключ на 2 млн",
            "https://ozon.ru/t/t6rm5oW"
        ),
    )

    /** Все заголовки. */
    fun titles(): List<String> = OPTIONS.map { it.title }
}
