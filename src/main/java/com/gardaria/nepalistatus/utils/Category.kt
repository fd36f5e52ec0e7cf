package com.gardaria.nepalistatus.utils

/**
 * Mutable holder; name starts null and sortOrder starts at 1.
 */
class Category
{
    var name:String?=null
    var sortOrder=1
}
