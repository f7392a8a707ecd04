9 gm=0
O 4,true
O 6,true
l gm=1
a
G 4
