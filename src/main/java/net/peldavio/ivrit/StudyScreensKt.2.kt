package net.peldavio.ivrit
