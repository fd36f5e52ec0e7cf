package com.gardaria.nepalistatus.utils

/**
 * Mutable holder; name starts null and sortScope starts at 1.
 */
class Category
{
    var name:String?=null
    var sortScope=1
}
