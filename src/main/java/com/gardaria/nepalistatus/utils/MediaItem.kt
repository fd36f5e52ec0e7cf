/*
 * Mutable record for one video entry; fields start null except count, which starts at 1.
 */
package com.gardaria.nepalistatus.utils

class MediaItem
{
    var author:String?=null
    var title:String?=null
    var url:String?=null
    var category:String?=null
    var tags:String?=null
    var thumbnail:String?=null
    var date:String?=null
    var description:String?=null
    var count=1
}
