package com.obmeren.identify

fun loadFunctionData(isagin:Int,contentType:Int,viewModel: IdentyViewModel){
    val function = arrayListOf<String>()
    // Nonzero isagin yields one label chosen by contentType; an unmatched contentType leaves the
    // list empty.
    if (isagin != 0){
        when(contentType){
            0-> function.add("\u6587\u4ef6\u626b\u63cf")
            1-> function.add("")
            2-> function.add("\u6587\u5b57\u8bc6\u522b")
        }
    }else{
        // Zero isagin yields all three labels, indexed to match contentType 0, 1 and 2.
        function.add("\u6587\u4ef6\u626b\u63cf")
        function.add("")
        function.add("\u6587\u5b57\u8bc6\u522b")
    }
    viewModel.labels.value= function
}
