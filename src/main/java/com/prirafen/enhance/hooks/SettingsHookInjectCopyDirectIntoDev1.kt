package com.prirafen.enhance.hooks
