package ru.melraren.diaone.ui

public object DishesKeyDefault : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
