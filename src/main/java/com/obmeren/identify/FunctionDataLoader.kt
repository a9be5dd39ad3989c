package com.obmeren.identify

fun loadFunctionData(isAgain:Int,contentType:Int,viewModel: IdentyViewModel){
    val function = arrayListOf<String>()
    // Nonzero isAgain yields one label chosen by contentType; an unmatched contentType leaves the
    // list empty.
    if (isAgain != 0){
        when(contentType){
            0-> function.add("\u6587\u4ef6\u626b\u63cf")
            1-> function.add("")
            2-> function.add("\u6587\u5b57\u8bc6\u522b")
        }
    }else{
        // Zero isAgain yields every label, indexed to match contentType 0 to 10.
        function.add("\u6587\u4ef6\u626b\u63cf")
        function.add("")
        function.add("\u6587\u5b57\u8bc6\u522b")
        function.add("\u7ea2\u9152\u8bc6\u522b")
        function.add("\u6dfb\u52a0\u6c34\u5370")
        function.add("\u683c\u5f0f\u8f6c\u6362")
        function.add("")
        function.add("\u8425\u4e1a\u6267\u7167\u6838\u9a8c")
        function.add("\u5730\u6807\u8bc6\u522b")
        function.add("\u8f66\u578b\u8bc6\u522b")
        function.add("\u5370\u7ae0\u8bc6\u522b")
    }
    viewModel.labels.value= function
}
