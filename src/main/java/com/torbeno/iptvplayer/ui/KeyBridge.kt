/*
 * Holds a replaceable key handler that key callbacks read at dispatch time.
 */
package com.torbeno.iptvplayer.ui

/**
 * activity 级按键的回调桥：按键回调经此桥间接取当前处理函数。
 * 返回是否消费了按键。
 */
class KeyBridge {
    var onKey: ((keyCode: Int) -> Boolean)? = null
}
