9 g=1
4 村长:常来存档,800
a
9 g=0
4 村长:送你些东西,800
O 0,true
O 2,true
O 5,true
O 36,true
O 39,true
l g=1
? 0,10,0,-3
a
G 11
