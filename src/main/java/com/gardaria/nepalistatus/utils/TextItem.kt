/*
 * Mutable text status entry; text starts null, position at 1.
 */
package com.gardaria.nepalistatus.utils

class TextItem
{
    var text:String?=null
    var position=1
}
